// Stand-in for Minecraft's BlockPos: block coordinates, neighbours and the network codec.
package net.minecraft.core;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    /**
     * Writes the position as three ints, 12 bytes; the game's codec packs it into one long.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of(
            (buffer, pos) -> {
                buffer.writeInt(pos.x);
                buffer.writeInt(pos.y);
                buffer.writeInt(pos.z);
            },
            buffer -> new BlockPos(buffer.readInt(), buffer.readInt(), buffer.readInt())
    );

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance) {
        return new BlockPos(
                x + direction.getStepX() * distance,
                y + direction.getStepY() * distance,
                z + direction.getStepZ() * distance
        );
    }
}
