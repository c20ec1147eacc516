// Stand-in for Minecraft's entity (class_1297): its type, its custom name, and discarding it from its world.
package net.minecraft;

public class class_1297 {

    private final class_1299 type;
    private final class_3218 world;
    private final String customName;

    public class_1297(class_1299 type, class_3218 world, String customName) {
        this.type = type;
        this.world = world;
        this.customName = customName;
    }

    public class_1299 method_5864() {
        return type;
    }

    /** Whether it has a custom name. */
    public boolean method_16914() {
        return customName != null;
    }

    /** Discards it from its world. */
    public void method_31472() {
        world.remove(this);
    }
}
