/*
 * Server-to-client packet that carries one slice of an image download, together with its index and
 * the total chunk count.
 */
package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoImageDownloadChunkPayload(
        String imageId,
        int chunkIndex,
        int totalChunks,
        byte[] data
) implements CustomPacketPayload {
    /**
     * 32 * 1024 = 32768 bytes. The download sender cuts images into slices of at most this size,
     * and the codec refuses to decode a byte array longer than this.
     */
    public static final int MAX_CHUNK_SIZE = 32 * 1024;

    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "my_photo_paintings",
            "photo_image_download_chunk"
    );

    public static final CustomPacketPayload.Type<PhotoImageDownloadChunkPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * Fields are written in the order id, index, total, data, with index and total encoded as
     * fixed four-byte ints.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoImageDownloadChunkPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    PhotoImageDownloadChunkPayload::imageId,
                    ByteBufCodecs.INT,
                    PhotoImageDownloadChunkPayload::chunkIndex,
                    ByteBufCodecs.INT,
                    PhotoImageDownloadChunkPayload::totalChunks,
                    ByteBufCodecs.byteArray(MAX_CHUNK_SIZE),
                    PhotoImageDownloadChunkPayload::data,
                    PhotoImageDownloadChunkPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
