// Stand-in for Minecraft's server world (class_3218): the entities in it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3218 {

    private final List<class_1297> entities = new ArrayList<>();

    /** Its entities; the list may not change while it is iterated. */
    public List<class_1297> method_27909() {
        return entities;
    }

    /** Puts a new entity of the type into this world, a player for minecraft:player. */
    public class_1297 spawn(class_1299 type, String customName) {
        boolean player = "minecraft:player".equals(String.valueOf(class_7923.field_41177.method_10221(type)));
        class_1297 entity = player ? new class_1657(type, this, customName) : new class_1297(type, this, customName);
        entities.add(entity);
        return entity;
    }

    void remove(class_1297 entity) {
        entities.remove(entity);
    }
}
