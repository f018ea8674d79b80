// Stand-in for Minecraft's BlockState: a block is air or solid; every face of a solid block is sturdy.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class BlockState {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState STONE = new BlockState(true);

    private final boolean solid;

    private BlockState(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return !solid;
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return solid;
    }
}
