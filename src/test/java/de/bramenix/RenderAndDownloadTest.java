/*
 * Checks the client side of showing a painting. The first render leads to a download, the chunks
 * are reassembled and hash-checked, and the texture is registered as photos/ID. Later renders then
 * draw one quad with that texture. quad turns a frame's vertices into a string of positions and
 * UVs, so each expected string traces the corner order and UV mapping for one facing and crop
 * mode. The remaining tests cover the missing-image texture, one download at a time, the disk
 * cache, refused chunks and cleanup on disconnect.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramenix.client.PhotoImageDownloadClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderAndDownloadTest {
    @Test
    void placedPaintingIsDownloadedCachedAndDrawnAsOneQuad(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path png = TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png");
            game.pick(png, BlockPos.ZERO, Direction.SOUTH);
            game.button("screen.my_photo_paintings.confirm").press();
            PhotoPaintingEntity painting = game.paintings().get(0);

            // Nothing is submitted while the texture is not yet loaded.
            assertTrue(EntityRendererRegistry.render(painting).renderTypes.isEmpty());
            Identifier texture = loadTexture(game, painting);

            SubmitNodeCollector frame = EntityRendererRegistry.render(painting);
            assertEquals(texture, frame.renderTypes.get(0).texture());
            // The 4 by 2 south-facing quad sits at z 1.01, 0.01 in front of the block face at z 1.
            // Its corners go bottom left, bottom right, top right, top left, with v 1 at the
            // bottom, so the image is upright.
            assertEquals("0.00 0.00 1.01 uv 0.00 1.00 | 4.00 0.00 1.01 uv 1.00 1.00 | "
                    + "4.00 2.00 1.01 uv 1.00 0.00 | 0.00 2.00 1.01 uv 0.00 0.00", quad(frame));
            assertEquals(0xF000F0, frame.vertices.vertices.get(0).light);
            // The normal points along +z, the way the south-facing surface faces.
            assertEquals(1.0F, frame.vertices.vertices.get(0).normal.z);
            // The downloaded bytes are kept in the client cache under the ID.
            assertTrue(PhotoImageDownloadClient.hasCachedImage(painting.getImageId()));
        }
    }

    @Test
    void quadsFollowEverySurfaceAndCropMode(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            String imageId = game.storeImage(TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png"));
            loadTexture(game, game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.NORTH, Direction.NORTH, false, 160, 90));

            // North, east and west quads sit 0.01 outside their block, with u 0 at x 1, at z 1 and
            // at z 0 respectively.
            assertEquals("1.00 0.00 -0.01 uv 0.00 1.00 | 0.00 0.00 -0.01 uv 1.00 1.00 | "
                            + "0.00 1.00 -0.01 uv 1.00 0.00 | 1.00 1.00 -0.01 uv 0.00 0.00",
                    quad(game, imageId, BlockPos.ZERO, 1, 1, Direction.NORTH, Direction.NORTH, false, 160, 90));
            assertEquals("1.01 0.00 1.00 uv 0.00 1.00 | 1.01 0.00 0.00 uv 1.00 1.00 | "
                            + "1.01 1.00 0.00 uv 1.00 0.00 | 1.01 1.00 1.00 uv 0.00 0.00",
                    quad(game, imageId, BlockPos.ZERO, 1, 1, Direction.EAST, Direction.NORTH, false, 160, 90));
            assertEquals("-0.01 0.00 0.00 uv 0.00 1.00 | -0.01 0.00 1.00 uv 1.00 1.00 | "
                            + "-0.01 1.00 1.00 uv 1.00 0.00 | -0.01 1.00 0.00 uv 0.00 0.00",
                    quad(game, imageId, BlockPos.ZERO, 1, 1, Direction.WEST, Direction.NORTH, false, 160, 90));
            // The floor quad for the block at (0, -1, 3) lies at y 0.01 with its height running
            // from z 4 to z 2. The ceiling quad at (0, 3, 0) lies at y 2.99 with both u and v
            // reversed.
            assertEquals("0.00 0.01 4.00 uv 0.00 1.00 | 4.00 0.01 4.00 uv 1.00 1.00 | "
                            + "4.00 0.01 2.00 uv 1.00 0.00 | 0.00 0.01 2.00 uv 0.00 0.00",
                    quad(game, imageId, new BlockPos(0, -1, 3), 4, 2, Direction.UP, Direction.NORTH, false, 160, 90));
            assertEquals("0.00 2.99 1.00 uv 1.00 0.00 | 4.00 2.99 1.00 uv 0.00 0.00 | "
                            + "4.00 2.99 -1.00 uv 0.00 1.00 | 0.00 2.99 -1.00 uv 1.00 1.00",
                    quad(game, imageId, new BlockPos(0, 3, 0), 4, 2, Direction.DOWN, Direction.NORTH, false, 160, 90));

            // Crop mode on a 4 by 4 painting with a 1600 by 900 image keeps 900/1600 = 0.5625 of
            // the width, centred, so u runs from 0.21875 to 0.78125, printed as 0.22 and 0.78.
            assertEquals("0.00 0.00 1.01 uv 0.22 1.00 | 4.00 0.00 1.01 uv 0.78 1.00 | "
                            + "4.00 4.00 1.01 uv 0.78 0.00 | 0.00 4.00 1.01 uv 0.22 0.00",
                    quad(game, imageId, BlockPos.ZERO, 4, 4, Direction.SOUTH, Direction.NORTH, true, 1600, 900));
            // A 900 by 1600 image on a 4 by 2 painting keeps 450 of its 1600 rows, 0.28125 of the
            // height, so v runs from 0.359375 to 0.640625, printed as 0.36 and 0.64.
            assertEquals("0.00 0.00 1.01 uv 0.00 0.64 | 4.00 0.00 1.01 uv 1.00 0.64 | "
                            + "4.00 2.00 1.01 uv 1.00 0.36 | 0.00 2.00 1.01 uv 0.00 0.36",
                    quad(game, imageId, BlockPos.ZERO, 4, 2, Direction.SOUTH, Direction.NORTH, true, 900, 1600));
        }
    }

    @Test
    void imageMissingOnTheServerShowsTheMissingTextureAndIsNotAskedForAgainAtOnce(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            Path png = TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png");
            String imageId = PhotoImageHash.create(ImageIO.read(png.toFile()));
            PhotoPaintingEntity painting = game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.SOUTH, Direction.NORTH, false, 160, 90);

            // With no image stored, one tick after the first render the painting draws the missing
            // texture.
            EntityRendererRegistry.render(painting);
            game.minecraft.tick();
            assertEquals(MissingTextureAtlasSprite.getLocation(), EntityRendererRegistry.render(painting).renderTypes.get(0).texture());

            // Storing the image now must not bring it in within 20 ticks, because the failed ID is
            // not requested again at once.
            game.storeImage(png);
            for (int tick = 0; tick < 20; tick++) {
                game.minecraft.tick();
                assertEquals(MissingTextureAtlasSprite.getLocation(), EntityRendererRegistry.render(painting).renderTypes.get(0).texture());
            }
        }
    }

    @Test
    void downloadsGoOneAtATimeAndCachedImagesNeedNoRequest(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            String first = game.storeImage(TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png"));
            String second = game.storeImage(TestGame.writeImage(folder.resolve("b.png"), 160, 90, 2, "png"));
            PhotoPaintingEntity firstPainting = game.hang(first, BlockPos.ZERO, 1, 1, Direction.SOUTH, Direction.NORTH, false, 160, 90);
            PhotoPaintingEntity secondPainting = game.hang(second, BlockPos.ZERO, 1, 1, Direction.NORTH, Direction.NORTH, false, 160, 90);

            PrintStream console = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            // Standard output is captured so that the request log lines can be counted over one
            // tick in which two paintings need images.
            System.setOut(new PrintStream(printed, true));
            try {
                EntityRendererRegistry.render(firstPainting);
                EntityRendererRegistry.render(secondPainting);
                game.minecraft.tick();
            } finally {
                System.setOut(console);
            }
            // Only one of the two images is requested in that tick.
            assertEquals(1, printed.toString().lines().filter(line -> line.contains("Requesting image from server")).count());
            loadTexture(game, firstPainting);
            loadTexture(game, secondPainting);

            String cached = game.storeImage(TestGame.writeImage(folder.resolve("c.png"), 160, 90, 3, "png"));
            Path cacheFile = PhotoImageDownloadClient.getCachedImageFile(cached);
            // Moving the stored file into the client cache leaves the server without it, so the
            // texture can come only from the cache.
            Files.move(game.imageFolder().resolve(cached + ".png"), cacheFile);
            assertEquals(texture(cached), loadTexture(game,
                    game.hang(cached, BlockPos.ZERO, 1, 1, Direction.EAST, Direction.NORTH, false, 160, 90)));
        }
    }

    @Test
    void brokenDownloadsAreDropped(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            Path png = TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png");
            byte[] bytes = Files.readAllBytes(png);
            String otherId = PhotoImageHash.create(ImageIO.read(
                    TestGame.writeImage(folder.resolve("b.png"), 160, 90, 2, "png").toFile()));

            // A chunk with index 1 and no download under way is refused, and so is a chunk of 32 ×
            // 1024 + 1 = 32769 bytes.
            assertFalse(PhotoImageDownloadClient.receiveChunk(new PhotoImageDownloadChunkPayload(otherId, 1, 2, bytes)));
            assertFalse(PhotoImageDownloadClient.receiveChunk(new PhotoImageDownloadChunkPayload(otherId, 0, 1, new byte[32 * 1024 + 1])));
            assertTrue(PhotoImageDownloadClient.receiveChunk(new PhotoImageDownloadChunkPayload(otherId, 0, 2, bytes)));
            // After chunk 0 of 2 has been accepted, the same chunk sent again is refused.
            assertFalse(PhotoImageDownloadClient.receiveChunk(new PhotoImageDownloadChunkPayload(otherId, 0, 2, bytes)));

            // A single chunk is accepted, but its bytes are image a, whose hash is not otherId, so
            // after half a second nothing is cached or registered.
            assertTrue(PhotoImageDownloadClient.receiveChunk(new PhotoImageDownloadChunkPayload(otherId, 0, 1, bytes)));
            long until = System.currentTimeMillis() + 500L;
            game.tickUntil(() -> System.currentTimeMillis() > until);
            assertFalse(PhotoImageDownloadClient.hasCachedImage(otherId), "hash mismatch");
            assertNull(game.minecraft.getTextureManager().getTexture(texture(otherId)));
        }
    }

    @Test
    void disconnectClearsTheClientCacheAndTheServerUpload(@TempDir Path folder) throws Exception {
        // This is not in try-with-resources because the test closes the game itself and then
        // checks what closing removed.
        TestGame game = new TestGame(folder);
        String imageId = game.storeImage(TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png"));
        Identifier texture = loadTexture(game, game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.SOUTH, Direction.NORTH, false, 160, 90));
        byte[] bytes = Files.readAllBytes(TestGame.writeImage(folder.resolve("b.png"), 160, 90, 2, "png"));
        String uploadId = PhotoImageHash.create(ImageIO.read(folder.resolve("b.png").toFile()));
        // Leaves a half-done upload on the server: chunk 0 of 2.
        assertTrue(PhotoImageUploadManager.receiveChunk(game.player, new PhotoImageUploadChunkPayload(uploadId, 0, 2, bytes)));

        game.close();

        // Closing deletes the client image cache folder and unregisters the painting's texture.
        assertFalse(Files.exists(folder.resolve("my_photo_paintings/cache/images")));
        assertNull(game.minecraft.getTextureManager().getTexture(texture));
        // The half-done upload was dropped: its second chunk is refused, while a new one-chunk
        // upload is accepted.
        assertFalse(PhotoImageUploadManager.receiveChunk(game.player, new PhotoImageUploadChunkPayload(uploadId, 1, 2, bytes)));
        assertTrue(PhotoImageUploadManager.receiveChunk(game.player, new PhotoImageUploadChunkPayload(uploadId, 0, 1, bytes)));
    }

    private static Identifier texture(String imageId) {
        return Identifier.fromNamespaceAndPath("my_photo_paintings", "photos/" + imageId);
    }

    /**
     * Renders and ticks until the painting's texture is registered.
     */
    private static Identifier loadTexture(TestGame game, PhotoPaintingEntity painting) throws Exception {
        Identifier texture = texture(painting.getImageId());
        // The condition is polled repeatedly, so the painting is rendered on every poll until its
        // texture shows up.
        game.tickUntil(() -> {
            EntityRendererRegistry.render(painting);
            return game.minecraft.getTextureManager().getTexture(texture) != null;
        });
        assertNotNull(game.minecraft.getTextureManager().getTexture(texture));
        return texture;
    }

    private static String quad(TestGame game, String imageId, BlockPos origin, int width, int height, Direction direction,
                               Direction surfaceOrientation, boolean crop, int imageWidth, int imageHeight) {
        return quad(EntityRendererRegistry.render(
                game.hang(imageId, origin, width, height, direction, surfaceOrientation, crop, imageWidth, imageHeight)));
    }

    private static String quad(SubmitNodeCollector frame) {
        // Exactly one render type is expected, so each frame holds a single textured quad.
        assertEquals(1, frame.renderTypes.size());
        // Each vertex prints its position and UV to two decimals, joined with " | " in submit
        // order.
        return frame.vertices.vertices.stream()
                .map(vertex -> String.format("%.2f %.2f %.2f uv %.2f %.2f",
                        vertex.position.x, vertex.position.y, vertex.position.z, vertex.u, vertex.v))
                .collect(Collectors.joining(" | "));
    }
}
