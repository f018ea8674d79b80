// Stand-in for Fabric API's ServerTickEvents, fired by the stand-in MinecraftServer's tick.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    /**
     * A Consumer here, while Fabric API uses ServerTickEvents.EndTick.
     */
    public static final Event<Consumer<MinecraftServer>> END_SERVER_TICK = Event.ofConsumers();

    private ServerTickEvents() {
    }
}
