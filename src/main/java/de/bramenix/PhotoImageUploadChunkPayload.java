/*
 * Network payload carrying one piece of an image upload: the target ID, this piece's index, the
 * total number of pieces and at most MAX_CHUNK_SIZE bytes of data.
 */
package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoImageUploadChunkPayload(
        String imageId,
        int chunkIndex,
        int totalChunks,
        byte[] data
) implements CustomPacketPayload
{
    /**
     * The codec's byteArray limit uses this same value, so decoding rejects longer arrays.
     * Example: a 100000-byte image needs 4 chunks, since 100000 / 32768 rounds up to 4.
     */
    public static final int MAX_CHUNK_SIZE = 32768;

    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("my_photo_paintings", "photo_image_upload_chunk");

    public static final CustomPacketPayload.Type<PhotoImageUploadChunkPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * Encoded in this order: the ID string, the index int, the total int, then a length-prefixed
     * byte array.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoImageUploadChunkPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    PhotoImageUploadChunkPayload::imageId,
                    ByteBufCodecs.INT,
                    PhotoImageUploadChunkPayload::chunkIndex,
                    ByteBufCodecs.INT,
                    PhotoImageUploadChunkPayload::totalChunks,
                    ByteBufCodecs.byteArray(MAX_CHUNK_SIZE),
                    PhotoImageUploadChunkPayload::data,
                    PhotoImageUploadChunkPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
