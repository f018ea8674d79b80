// Stand-in for Fabric API's ClientPlayConnectionEvents: DISCONNECT fires when the client leaves a world.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    /**
     * A BiConsumer here, while Fabric API uses a Disconnect interface.
     */
    public static final Event<BiConsumer<ClientPacketListener, Minecraft>> DISCONNECT = Event.ofBiConsumers();

    private ClientPlayConnectionEvents() {
    }
}
