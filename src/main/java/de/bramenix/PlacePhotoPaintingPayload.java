/*
 * Describes one placement request as an immutable record and defines how it is written to and read
 * from the network buffer. ID names the channel, TYPE wraps that ID so the networking layer can
 * match the payload, and CODEC writes the nine components and rebuilds the record through the
 * canonical constructor.
 */
package de.bramenix;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Packet sent from the client to the server to create a new photo painting entity.
 *
 * This packet does not contain the actual image pixel data. Instead, it only contains the
 * unique imageId of the uploaded image together with the desired placement options.
 */
public record PlacePhotoPaintingPayload(
        BlockPos position,
        int direction,
        int surfaceOrientation,
        int width,
        int height,
        String imageId,
        boolean cropMode,
        int imageWidth,
        int imageHeight
) implements CustomPacketPayload {
    /**
     * The namespace and path together form the channel identifier, so the sender and the receiver
     * must use the same pair for the payload to be matched.
     */
    public static final Identifier ID = Identifier.fromNamespaceAndPath(
            "my_photo_paintings",
            "place_photo_painting"
    );

    public static final CustomPacketPayload.Type<PlacePhotoPaintingPayload> TYPE =
            new CustomPacketPayload.Type<>(ID);

    /**
     * The order of the pairs fixes the wire layout: position, direction, surface orientation,
     * width, height, image ID, crop flag, image width, image height. Both sides must use the same
     * order. ByteBufCodecs.INT writes each int as a fixed four bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlacePhotoPaintingPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    PlacePhotoPaintingPayload::position,
                    ByteBufCodecs.INT,
                    PlacePhotoPaintingPayload::direction,
                    ByteBufCodecs.INT,
                    PlacePhotoPaintingPayload::surfaceOrientation,
                    ByteBufCodecs.INT,
                    PlacePhotoPaintingPayload::width,
                    ByteBufCodecs.INT,
                    PlacePhotoPaintingPayload::height,
                    ByteBufCodecs.STRING_UTF8,
                    PlacePhotoPaintingPayload::imageId,
                    ByteBufCodecs.BOOL,
                    PlacePhotoPaintingPayload::cropMode,
                    ByteBufCodecs.INT,
                    PlacePhotoPaintingPayload::imageWidth,
                    ByteBufCodecs.INT,
                    PlacePhotoPaintingPayload::imageHeight,
                    PlacePhotoPaintingPayload::new
            );

    /**
     * Every instance reports the same shared TYPE constant.
     */
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
