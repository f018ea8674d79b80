// Stand-in for Minecraft's IntegratedServer: the singleplayer server.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder) {
        super(worldFolder);
    }
}
