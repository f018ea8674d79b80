// Stand-in for Minecraft's ServerLevel: adding an entity fires ENTITY_LOAD.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(new HashMap<>(), new ArrayList<>(), false);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Always true here; the real level refuses an already present UUID.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().accept(entity, this);
        return true;
    }
}
