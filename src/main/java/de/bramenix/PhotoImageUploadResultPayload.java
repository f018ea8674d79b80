/*
 * Network payload reporting whether storing the image with the given ID succeeded. It is encoded
 * as a UTF-8 ID string followed by a boolean.
 */
package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoImageUploadResultPayload(
        String imageId,
        boolean success
) implements CustomPacketPayload
{
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("my_photo_paintings", "photo_image_upload_result");

    public static final CustomPacketPayload.Type<PhotoImageUploadResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * Uses the same wire layout as PhotoImageStatusPayload, so the two payloads are told apart
     * only by the identifier in TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoImageUploadResultPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    PhotoImageUploadResultPayload::imageId,
                    ByteBufCodecs.BOOL,
                    PhotoImageUploadResultPayload::success,
                    PhotoImageUploadResultPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
