// Stand-in for Brigadier's CommandDispatcher: holds the registered commands, runs a typed line
// "name [argument]" as a source, and lists the suggestions for a partly typed argument.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> commands = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Splitting only at the first space allows at most one argument, and all text after that
        // space, spaces included, becomes it; Brigadier instead parses each argument from its own
        // node with a string reader.
        String[] parts = input.strip().split(" ", 2);
        ArgumentBuilder<S, ?> node = find(parts[0], source);
        Map<String, Object> arguments = Map.of();
        if (parts.length > 1) {
            RequiredArgumentBuilder<S, ?> argument = node.getArgument();
            if (argument == null || !argument.canUse(source)) {
                throw new CommandSyntaxException("Incorrect argument for command: " + parts[1]);
            }
            arguments = Map.of(argument.getName(), argument.getType().parse(parts[1]));
            node = argument;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        int space = input.indexOf(' ');
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(space + 1));
        RequiredArgumentBuilder<S, ?> argument = space < 0 ? null : find(input.substring(0, space), source).getArgument();
        if (argument == null || argument.getSuggestionsProvider() == null) {
            return builder.build();
        }
        return argument.getSuggestionsProvider().getSuggestions(new CommandContext<>(source, Map.of()), builder);
    }

    private LiteralArgumentBuilder<S> find(String name, S source) throws CommandSyntaxException {
        LiteralArgumentBuilder<S> command = commands.get(name);
        if (command == null || !command.canUse(source)) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + name);
        }
        return command;
    }
}
