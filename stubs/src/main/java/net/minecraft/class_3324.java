// Stand-in for Minecraft's player manager (class_3324): a broadcast is printed on the server console.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3324 {

    private final MinecraftServer server;

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /** Broadcasts a message to every player, in chat or, with overlay, above the hotbar. */
    public void method_43514(class_2561 message, boolean overlay) {
        // overlay is ignored here.
        server.log(message.getString());
    }
}
