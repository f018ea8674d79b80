// Stand-in for Minecraft's MinecraftServer: one level on a world folder; start, tick, save and stop
// fire the Fabric lifecycle events.
package net.minecraft.server;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final ServerLevel overworld = new ServerLevel(this);

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public void start() {
        // Unlike the real server, start fires only SERVER_STARTING, loads nothing and never fires
        // SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTING.invoker().accept(this);
    }

    public void tickServer() {
        ServerTickEvents.END_SERVER_TICK.invoker().accept(this);
    }

    public void saveEverything(boolean flush, boolean force) {
        // Nothing is written here, only AFTER_SAVE fires, unlike the real save.
        ServerLifecycleEvents.AFTER_SAVE.invoker().onAfterSave(this, flush, force);
    }

    public void disconnect(ServerPlayer player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().accept(new ServerGamePacketListenerImpl(player), this);
    }

    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().accept(this);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().accept(this);
    }
}
