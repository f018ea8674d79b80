/*
 * Checks what mod start-up leaves in place. On the server side that is the item and entity in the
 * game registries, every custom payload type in its proper direction, the serverbound receivers
 * and the references file in the world. On the client side it is the entity renderer and the
 * item's hand-off to the file picker. Payloads are pushed through the registries' transfer round
 * trip, which must give back an equal value or at least not throw.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramenix.client.PhotoPaintingRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {
    /**
     * 64 lowercase hex characters, the same shape as a SHA-256 hex ID from PhotoImageHash.
     */
    private static final String IMAGE_ID = "ab".repeat(32);

    @Test
    void serverStartRegistersContentPayloadsReceiversAndHooks(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            assertInstanceOf(PhotoPaintingItem.class, BuiltInRegistries.ITEM.getValue(
                    Identifier.fromNamespaceAndPath("my_photo_paintings", "my_photo_painting")));
            assertSame(ModEntities.PHOTO_PAINTING, BuiltInRegistries.ENTITY_TYPE.getValue(
                    Identifier.fromNamespaceAndPath("my_photo_paintings", "photo_painting")));

            // A negative y coordinate and a crop flag of true are among the fields that must come
            // back equal.
            PlacePhotoPaintingPayload place = new PlacePhotoPaintingPayload(
                    new BlockPos(1, -2, 3), 3, 2, 4, 2, IMAGE_ID, true, 1600, 900);
            assertEquals(place, PayloadTypeRegistry.serverboundPlay().transfer(place));
            assertEquals(new CheckPhotoImagePayload(IMAGE_ID, "png"),
                    PayloadTypeRegistry.serverboundPlay().transfer(new CheckPhotoImagePayload(IMAGE_ID, "png")));
            // Only the data array is compared, with assertArrayEquals, because Java compares
            // arrays by reference.
            assertArrayEquals(new byte[]{1, 2, 3}, PayloadTypeRegistry.serverboundPlay()
                    .transfer(new PhotoImageUploadChunkPayload(IMAGE_ID, 0, 1, new byte[]{1, 2, 3})).data());
            // The request payload and the four clientbound payloads below only have to pass
            // through their codecs without throwing.
            PayloadTypeRegistry.serverboundPlay().transfer(new RequestPhotoImagePayload(IMAGE_ID));

            PayloadTypeRegistry.clientboundPlay().transfer(new PhotoImageStatusPayload(IMAGE_ID, true));
            PayloadTypeRegistry.clientboundPlay().transfer(new PhotoImageUploadResultPayload(IMAGE_ID, true));
            PayloadTypeRegistry.clientboundPlay().transfer(new PhotoImageDownloadChunkPayload(IMAGE_ID, 0, 1, new byte[1]));
            PayloadTypeRegistry.clientboundPlay().transfer(new PhotoImageDownloadResultPayload(IMAGE_ID, false));

            // Sending a payload in the wrong direction, or one of a type that was never
            // registered, must fail with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class,
                    () -> ClientPlayNetworking.send(new PhotoImageStatusPayload(IMAGE_ID, true)));
            assertThrows(IllegalArgumentException.class,
                    () -> ServerPlayNetworking.send(game.player, new CheckPhotoImagePayload(IMAGE_ID)));
            CustomPacketPayload.Type<CustomPacketPayload> unknown =
                    new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("my_photo_paintings", "unknown"));
            assertThrows(IllegalArgumentException.class, () -> ClientPlayNetworking.send(() -> unknown));

            for (CustomPacketPayload.Type<?> type : List.of(PlacePhotoPaintingPayload.TYPE, CheckPhotoImagePayload.TYPE,
                    RequestPhotoImagePayload.TYPE, PhotoImageUploadChunkPayload.TYPE)) {
                // A second registration for each serverbound type returns false, which shows that
                // start-up already bound a receiver to it.
                assertFalse(ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) -> { }));
            }

            // The references file must exist right after start, before any image has been stored.
            assertTrue(Files.isRegularFile(folder.resolve("world/my_photo_paintings/image_references.properties")));
        }
    }

    @Test
    void clientStartHandsTheItemToTheFilePickerAndMakesTheRenderer(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            assertInstanceOf(PhotoPaintingRenderer.class, EntityRendererRegistry.createRenderer(ModEntities.PHOTO_PAINTING));

            game.buildWall();
            // A readable 16 by 16 GIF: the format, not the contents, is what makes the pick fail.
            Path gif = TestGame.writeImage(folder.resolve("picture.gif"), 16, 16, 1, "gif");

            // A null result means no size screen was opened, and the invalid file type message is
            // the only chat line.
            assertEquals(null, game.pick(gif, BlockPos.ZERO, Direction.SOUTH));
            assertEquals(List.of(TestGame.text("message.my_photo_paintings.invalid_file_type")), game.player.messages);
        }
    }
}
