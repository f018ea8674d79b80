// Stand-in for Fabric API's ClientTickEvents, fired by the stand-in Minecraft client's tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    /**
     * A Consumer here, while Fabric API uses ClientTickEvents.EndTick.
     */
    public static final Event<Consumer<Minecraft>> END_CLIENT_TICK = Event.ofConsumers();

    private ClientTickEvents() {
    }
}
