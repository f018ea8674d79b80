/*
 * Client-to-server request asking whether the server holds an image id in a given format. It is
 * encoded as two UTF-8 strings, imageId then imageFormat, and the server answers with a
 * PhotoImageStatusPayload.
 */
package de.bramenix;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CheckPhotoImagePayload(
        String imageId,
        String imageFormat
) implements CustomPacketPayload {
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "my_photo_paintings",
            "check_photo_image"
    );

    public static final CustomPacketPayload.Type<CheckPhotoImagePayload> TYPE = new CustomPacketPayload.Type<>(ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, CheckPhotoImagePayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    CheckPhotoImagePayload::imageId,
                    ByteBufCodecs.STRING_UTF8,
                    CheckPhotoImagePayload::imageFormat,
                    CheckPhotoImagePayload::new
            );

    /**
     * Constructor for callers that have no format, which sends the format field as an empty
     * string.
     */
    public CheckPhotoImagePayload(String imageId) {
        this(imageId, "");
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
