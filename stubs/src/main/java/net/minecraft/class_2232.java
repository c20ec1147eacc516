// Stand-in for Minecraft's identifier argument type (class_2232): parses one id.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2232 implements ArgumentType<class_2960> {

    public static class_2232 method_9441() {
        return new class_2232();
    }

    /** The id parsed for the argument of that name. */
    public static class_2960 method_9443(CommandContext<class_2168> context, String name) {
        return context.getArgument(name, class_2960.class);
    }

    @Override
    public class_2960 parse(String input) throws CommandSyntaxException {
        try {
            return new class_2960(input);
        } catch (RuntimeException e) {
            throw new CommandSyntaxException("Invalid ID: " + e.getMessage());
        }
    }
}
