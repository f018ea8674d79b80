package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Packet sent from the client to the server to request the data of a photo image.
 *
 * Only the unique image ID is sent.
 */
public record RequestPhotoImagePayload(
        String imageId
) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "my_photo_paintings",
            "request_photo_image"
    );

    public static final CustomPacketPayload.Type<RequestPhotoImagePayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPhotoImagePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    RequestPhotoImagePayload::imageId,
                    RequestPhotoImagePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
