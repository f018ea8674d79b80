// Stand-in for Fabric API's ServerLifecycleEvents, fired by the stand-in MinecraftServer.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Only four of Fabric's server lifecycle events exist here; SERVER_STARTED and the data pack
 * reload events are absent.
 */
public final class ServerLifecycleEvents {
    public static final Event<Consumer<MinecraftServer>> SERVER_STARTING = Event.ofConsumers();
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPING = Event.ofConsumers();
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPED = Event.ofConsumers();
    public static final Event<AfterSave> AFTER_SAVE = new Event<>(listeners -> (server, flush, force) ->
            listeners.forEach(listener -> listener.onAfterSave(server, flush, force)));

    private ServerLifecycleEvents() {
    }

    public interface AfterSave {
        void onAfterSave(MinecraftServer server, boolean flush, boolean force);
    }
}
