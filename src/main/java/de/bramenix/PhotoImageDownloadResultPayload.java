/*
 * Server-to-client packet that reports, for one image id, whether a requested download could be
 * served. In the shown handlers it is sent with false when the server cannot provide the image.
 */
package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoImageDownloadResultPayload(
        String imageId,
        boolean success
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhotoImageDownloadResultPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath(
                            "my_photo_paintings",
                            "photo_image_download_result"
                    )
            );

    /**
     * Encodes the id as a UTF-8 string followed by a single boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoImageDownloadResultPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    PhotoImageDownloadResultPayload::imageId,
                    ByteBufCodecs.BOOL,
                    PhotoImageDownloadResultPayload::success,
                    PhotoImageDownloadResultPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
