// Stand-in for Minecraft's RegistryFriendlyByteBuf: wraps a byte stream (written bytes, or bytes to read).
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final ByteBuffer readable;

    public RegistryFriendlyByteBuf() {
        this(new byte[0]);
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        this.readable = ByteBuffer.wrap(bytes);
    }

    public void writeInt(int value) {
        written.writeBytes(ByteBuffer.allocate(4).putInt(value).array());
    }

    public int readInt() {
        return readable.getInt();
    }

    public void writeBoolean(boolean value) {
        written.write(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readable.get() != 0;
    }

    /**
     * The length goes first as a fixed 4-byte int, where the game writes it as a VarInt.
     */
    public void writeByteArray(byte[] value) {
        writeInt(value.length);
        written.writeBytes(value);
    }

    public byte[] readByteArray() {
        byte[] value = new byte[readInt()];
        readable.get(value);
        return value;
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }
}
