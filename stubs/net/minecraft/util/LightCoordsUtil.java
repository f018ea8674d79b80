// Stand-in for Minecraft's LightCoordsUtil: every block is fully lit (block and sky light 15, packed).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int getLightCoords(Level level, BlockPos pos) {
        return 15 << 20 | 15 << 4;
    }
}
