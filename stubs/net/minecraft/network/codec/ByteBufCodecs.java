// Stand-in for Minecraft's ByteBufCodecs: the field codecs the payloads use.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    /**
     * No length limit is checked here; the game's STRING_UTF8 caps strings at 32767 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, value) -> buffer.writeByteArray(value.getBytes(StandardCharsets.UTF_8)),
            buffer -> new String(buffer.readByteArray(), StandardCharsets.UTF_8)
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> INT =
            StreamCodec.of(RegistryFriendlyByteBuf::writeInt, RegistryFriendlyByteBuf::readInt);

    public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of(RegistryFriendlyByteBuf::writeBoolean, RegistryFriendlyByteBuf::readBoolean);

    private ByteBufCodecs() {
    }

    public static StreamCodec<RegistryFriendlyByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of(
                (buffer, value) -> buffer.writeByteArray(checkSize(value, maxSize)),
                buffer -> checkSize(buffer.readByteArray(), maxSize)
        );
    }

    private static byte[] checkSize(byte[] value, int maxSize) {
        if (value.length > maxSize) {
            throw new IllegalArgumentException("Byte array of " + value.length + " bytes exceeds " + maxSize);
        }

        return value;
    }
}
