// Stand-in for Minecraft's command source (class_2168): a permission level, its server, and
// feedback printed on the server console.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

import java.util.function.Supplier;

public class class_2168 {

    private final MinecraftServer server;
    private final int level;

    public class_2168(MinecraftServer server, int level) {
        this.server = server;
        this.level = level;
    }

    /** Whether its permission level reaches the level. */
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** Sends feedback, which is also told to the operators when broadcastToOps is true. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // Ignores broadcastToOps; Minecraft also informs operators.
        server.log(feedback.get().getString());
    }
}
