// Stand-in for Minecraft's EntityDataSerializers.
package net.minecraft.network.syncher;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class EntityDataSerializers {
    /**
     * Empty markers here; Minecraft's serializers carry the codec that writes each value.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>();
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Direction> DIRECTION = new EntityDataSerializer<>();

    private EntityDataSerializers() {
    }
}
