// Stand-in for Brigadier's CommandSyntaxException: a line that can't be run, with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {

    public CommandSyntaxException(String message) {
        super(message);
    }
}
