// Stand-in for Fabric API's ServerEntityEvents: ENTITY_LOAD fires when an entity is added to a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    /**
     * A BiConsumer here, while Fabric API uses ServerEntityEvents.Load.
     */
    public static final Event<BiConsumer<Entity, ServerLevel>> ENTITY_LOAD = Event.ofBiConsumers();

    private ServerEntityEvents() {
    }
}
