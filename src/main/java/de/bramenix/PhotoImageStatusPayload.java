/*
 * Network payload that pairs an image ID with a flag saying whether that image exists. type()
 * returns TYPE, which is keyed by the photo_image_status identifier.
 */
package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PhotoImageStatusPayload(
        String imageId,
        boolean exists
) implements CustomPacketPayload
{
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("my_photo_paintings", "photo_image_status");

    public static final CustomPacketPayload.Type<PhotoImageStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * Wire order follows the composite arguments: a UTF-8 ID string, then a boolean. Encoding and
     * decoding must both use this codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PhotoImageStatusPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    PhotoImageStatusPayload::imageId,
                    ByteBufCodecs.BOOL,
                    PhotoImageStatusPayload::exists,
                    PhotoImageStatusPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
