// Stand-in for Brigadier's SuggestionsBuilder: the argument typed so far and the suggestions gathered for it.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsBuilder {

    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = remaining;
    }

    public String getRemaining() {
        return remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        suggestions.add(text);
        return this;
    }

    public Suggestions build() {
        // Order kept; Brigadier sorts, drops duplicates.
        return new Suggestions(suggestions);
    }
}
