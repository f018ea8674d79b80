/*
 * Checks when stored painting images are deleted from the world's image folder. Each test stores
 * an image, hangs paintings that use it, breaks them with the player as the damage source and then
 * saves. A file is expected to go only at a save after the last painting using it is gone, and its
 * ID must then be gone from the references file as well. The last test shows that this pending
 * state outlives a shutdown and is acted on by the next server's first save.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageCleanupTest {
    @Test
    void brokenPaintingsImageIsDeletedAtTheNextSaveWhileALegacyImageStays(@TempDir Path folder) throws Exception {
        // A .jpg with a 64-character name is placed in the image folder before start and is never
        // referenced by any painting; it must survive both saves below.
        Path legacy = folder.resolve("world/my_photo_paintings/images/" + "1".repeat(64) + ".jpg");
        Files.createDirectories(legacy.getParent());
        Files.write(legacy, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF});

        try (TestGame game = new TestGame(folder)) {
            String imageId = game.storeImage(TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png"));
            PhotoPaintingEntity painting = game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.SOUTH, Direction.NORTH, false, 160, 90);
            Path image = game.imageFolder().resolve(imageId + ".png");

            // Saving while the painting still hangs must keep its image.
            game.server.saveEverything(true, false);
            assertTrue(Files.exists(image));

            painting.hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F);
            // The first save after the painting is broken is where its file must disappear.
            game.server.saveEverything(true, false);

            assertFalse(Files.exists(image));
            assertTrue(Files.exists(legacy));
            assertFalse(Files.readString(folder.resolve("world/my_photo_paintings/image_references.properties")).contains(imageId));
        }
    }

    @Test
    void imageStaysWhileAnotherPaintingUsesIt(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            String imageId = game.storeImage(TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png"));
            PhotoPaintingEntity first = game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.SOUTH, Direction.NORTH, false, 160, 90);
            PhotoPaintingEntity second = game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.NORTH, Direction.NORTH, false, 160, 90);

            first.hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F);
            game.server.saveEverything(true, false);
            assertTrue(Files.exists(game.imageFolder().resolve(imageId + ".png")));

            second.hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F);
            game.server.saveEverything(true, false);
            assertFalse(Files.exists(game.imageFolder().resolve(imageId + ".png")));
        }
    }

    @Test
    void stateKeptAtStopIsReloadedAtTheNextStart(@TempDir Path folder) throws Exception {
        Path image;

        try (TestGame game = new TestGame(folder)) {
            String imageId = game.storeImage(TestGame.writeImage(folder.resolve("a.png"), 160, 90, 1, "png"));
            image = game.imageFolder().resolve(imageId + ".png");
            // The painting is broken but the game is closed straight away, and closing leaves the
            // image file in place.
            game.hang(imageId, BlockPos.ZERO, 1, 1, Direction.SOUTH, Direction.NORTH, false, 160, 90)
                    .hurtServer(game.server.overworld(), new DamageSource(game.player), 1.0F);
        }

        assertTrue(Files.exists(image));
        // A new server on the same world folder has to pick up the pending deletion from the saved
        // state, so its first save removes the file.
        IntegratedServer server = new IntegratedServer(folder.resolve("world"));
        server.start();
        server.saveEverything(true, false);
        server.stopServer();

        assertFalse(Files.exists(image));
    }
}
