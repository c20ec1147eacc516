// Stand-in for Minecraft's registries (class_7923): the entity type registry, with a handful of the
// game's entity types.
package net.minecraft;

import java.util.List;

public final class class_7923 {

    public static final class_2378<class_1299> field_41177 = new class_2378<>();

    static {
        for (String path : List.of("player", "zombie", "skeleton", "creeper", "cow", "pig", "sheep", "item",
                "experience_orb", "arrow", "villager", "armor_stand", "item_frame")) {
            field_41177.register(new class_2960(path), new class_1299());
        }
    }
}
