// Stand-in for Fabric API's ServerPlayConnectionEvents: DISCONNECT fires when a player leaves.
package net.fabricmc.fabric.api.networking.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<BiConsumer<ServerGamePacketListenerImpl, MinecraftServer>> DISCONNECT = Event.ofBiConsumers();

    private ServerPlayConnectionEvents() {
    }
}
