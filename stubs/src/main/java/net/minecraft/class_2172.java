// Stand-in for Minecraft's command source suggestions (class_2172).
package net.minecraft;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface class_2172 {

    /** Suggests the ids whose full text, or for the minecraft namespace whose path, starts with what is typed. */
    static Suggestions method_9270(Iterable<class_2960> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        for (class_2960 id : ids) {
            if (id.toString().startsWith(typed) || id.namespace().equals("minecraft") && id.path().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.build();
    }
}
