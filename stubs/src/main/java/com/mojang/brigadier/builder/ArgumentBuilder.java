// Stand-in for Brigadier's ArgumentBuilder: a command node's requirement, its command and its argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {

    private Predicate<S> requirement = source -> true;
    private Command<S> command;
    private RequiredArgumentBuilder<S, ?> argument;

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /**
     * Holds one argument child, and a second call replaces the first, whereas Brigadier adds every
     * child.
     */
    public T then(RequiredArgumentBuilder<S, ?> argument) {
        this.argument = argument;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public Command<S> getCommand() {
        return command;
    }

    public RequiredArgumentBuilder<S, ?> getArgument() {
        return argument;
    }

    @SuppressWarnings("unchecked")
    private T getThis() {
        return (T) this;
    }
}
