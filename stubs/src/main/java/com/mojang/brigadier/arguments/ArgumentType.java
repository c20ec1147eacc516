// Stand-in for Brigadier's ArgumentType: parses the typed text of an argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String input) throws CommandSyntaxException;
}
