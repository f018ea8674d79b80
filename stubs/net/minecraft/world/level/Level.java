// Stand-in for Minecraft's Level: blocks and entities. The server level and the client's view of it
// share one block map and one entity list.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Level {
    protected final Map<BlockPos, BlockState> blocks;
    protected final List<Entity> entities;
    private final boolean clientSide;

    public Level(Map<BlockPos, BlockState> blocks, List<Entity> entities, boolean clientSide) {
        this.blocks = blocks;
        this.entities = entities;
        this.clientSide = clientSide;
    }

    public Level createClientView() {
        return new Level(blocks, entities, true);
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, BlockState.AIR);
    }

    public void setBlockAndUpdate(BlockPos pos, BlockState state) {
        // Only stores the state; Minecraft also sends block updates to neighbors and clients.
        blocks.put(pos, state);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area) {
        return entities.stream()
                .filter(entity -> entity.isAlive() && entityClass.isInstance(entity) && entity.getBoundingBox().intersects(area))
                .map(entityClass::cast)
                .toList();
    }
}
