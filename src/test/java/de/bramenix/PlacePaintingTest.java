/*
 * Checks the path from a picked file to a hung painting. Confirming the size screen uploads the
 * file, the server checks the bytes against the picked ID, stores them under that ID and places
 * the entity. Direct calls to PhotoImageUploadManager.receiveChunk cover chunk order and the size
 * and image limits. Other cases cover the placement validator's limits on size, facing and
 * distance, and the storage calls that write decoded images into the world. IDs hash the decoded
 * pixels, so a PNG and a JPEG of the same pixels share one ID.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramenix.client.PhotoImageStorage;

import java.awt.image.BufferedImage;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import com.sun.management.ThreadMXBean;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlacePaintingTest {
    @Test
    void confirmedPngIsUploadedOnceAndHangsOnTheWall(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path png = TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png");
            // The expected ID is computed from the decoded pixels, not from the file bytes.
            String imageId = PhotoImageHash.create(ImageIO.read(png.toFile()));

            game.pick(png, BlockPos.ZERO, Direction.SOUTH);
            game.button("screen.my_photo_paintings.display_fit").press();
            game.button("screen.my_photo_paintings.confirm").press();

            assertNull(game.minecraft.gui.screen);
            PhotoPaintingEntity painting = game.paintings().get(0);
            // The 1600 by 900 image gets the recommended 4 by 2, and its pixel size is carried
            // onto the entity.
            assertEquals(List.of(4, 2, 1600, 900), List.of(painting.getPaintingWidth(), painting.getPaintingHeight(),
                    painting.getImageWidth(), painting.getImageHeight()));
            assertEquals(Direction.SOUTH, painting.getPaintingDirection());
            assertEquals(imageId, painting.getImageId());
            // Crop mode is on after the display_fit button was pressed before confirm.
            assertTrue(painting.isCropMode());
            Path stored = game.imageFolder().resolve(imageId + ".png");
            // The stored file is byte for byte the picked PNG, not a re-encoded copy; its file key
            // identifies the same file on disk later.
            assertTrue(Arrays.equals(Files.readAllBytes(png), Files.readAllBytes(stored)));
            Object storedFile = Files.readAttributes(stored, BasicFileAttributes.class).fileKey();

            game.pick(png, new BlockPos(0, 2, 0), Direction.SOUTH);
            // Presses the screen's fourth child by position, so this step depends on the order in
            // which the screen adds its widgets.
            game.minecraft.gui.screen.children().get(3).press();
            game.button("screen.my_photo_paintings.confirm").press();

            assertEquals(2, game.paintings().size());
            // The same picture was picked again: a second painting hangs, but the stored file was
            // not rewritten.
            assertEquals(storedFile, Files.readAttributes(stored, BasicFileAttributes.class).fileKey());
        }
    }

    @Test
    void jpegIsStoredAsJpgInPlaceOfThePngOfTheSamePicture(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path jpg = TestGame.writeImage(folder.resolve("photo.jpg"), 400, 200, 3, "jpg");
            BufferedImage decoded = ImageIO.read(jpg.toFile());
            Path png = folder.resolve("photo.png");
            // The decoded JPEG is written out as a PNG, so both files decode to the same pixels
            // and share imageId.
            ImageIO.write(decoded, "png", png.toFile());
            String imageId = PhotoImageHash.create(decoded);

            game.pick(png, BlockPos.ZERO, Direction.SOUTH);
            game.minecraft.gui.screen.children().get(3).press();
            game.button("screen.my_photo_paintings.confirm").press();
            assertTrue(Files.exists(game.imageFolder().resolve(imageId + ".png")));

            game.pick(jpg, new BlockPos(0, 2, 0), Direction.SOUTH);
            game.minecraft.gui.screen.children().get(3).press();
            game.button("screen.my_photo_paintings.confirm").press();

            assertEquals(2, game.paintings().size());
            // The JPEG bytes are stored under the same ID with a .jpg name, and the PNG stored
            // earlier is removed.
            assertTrue(Arrays.equals(Files.readAllBytes(jpg), Files.readAllBytes(game.imageFolder().resolve(imageId + ".jpg"))));
            assertFalse(Files.exists(game.imageFolder().resolve(imageId + ".png")));
        }
    }

    @Test
    void uploadThatDoesNotMatchItsIdPlacesNothing(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path png = TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png");
            game.pick(png, BlockPos.ZERO, Direction.SOUTH);

            // The file changes on disk after it was picked: its bytes no longer give the picked ID.
            TestGame.writeImage(png, 1600, 900, 2, "png");
            // Confirm still carries the ID computed at pick time.
            game.button("screen.my_photo_paintings.confirm").press();

            // Nothing is placed, the screen stays open, and the image folder is either missing or
            // empty.
            assertTrue(game.paintings().isEmpty());
            assertNotNull(game.minecraft.gui.screen);
            assertFalse(Files.exists(game.imageFolder()) && Files.list(game.imageFolder()).findAny().isPresent());
        }
    }

    @Test
    void uploadRefusesBrokenChunks(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            byte[] png = Files.readAllBytes(TestGame.writeImage(folder.resolve("a.png"), 64, 64, 1, "png"));
            String imageId = PhotoImageHash.create(ImageIO.read(folder.resolve("a.png").toFile()));
            byte[] huge = Files.readAllBytes(TestGame.writeImage(folder.resolve("huge.png"), 8193, 1, 1, "png"));
            String hugeId = PhotoImageHash.create(ImageIO.read(folder.resolve("huge.png").toFile()));
            int half = png.length / 2;
            byte[] first = Arrays.copyOf(png, half);
            byte[] second = Arrays.copyOfRange(png, half, png.length);

            // Chunks must arrive from index 0 upward with no repeats, and the upload state carries
            // across these calls, so their order matters.
            assertFalse(receive(game, imageId, 1, 2, second), "first chunk missing");
            assertTrue(receive(game, imageId, 0, 2, first));
            assertFalse(receive(game, imageId, 0, 2, first), "chunk repeated");
            // The repeated chunk cancelled the upload, so this second chunk has nothing to join.
            assertFalse(receive(game, imageId, 1, 2, second), "upload was cancelled");
            // IDs must be lowercase; the uppercase form of a valid ID is refused.
            assertFalse(receive(game, imageId.toUpperCase(), 0, 1, png), "invalid ID");
            assertFalse(receive(game, imageId, 0, 1, new byte[PhotoImageUploadChunkPayload.MAX_CHUNK_SIZE + 1]), "chunk too large");
            // The 8193 by 1 PNG decodes and hashes to its own ID, yet it is refused for its width
            // and never stored.
            assertFalse(receive(game, hugeId, 0, 1, huge), "image too wide");
            assertFalse(receive(game, imageId, 0, 1, new byte[]{1, 2, 3}), "not an image");

            // A small PNG whose header declares 8193 x 8193 pixels is refused before those pixels are allocated.
            byte[] declared = png.clone();
            // In the PNG layout the 8-byte signature is followed by the IHDR chunk, with its
            // length at offset 8, its type at 12, the width at 16 and the height at 20. Its CRC
            // covers the type and the 13 data bytes, offsets 12 to 28, and is stored at 29.
            ByteBuffer.wrap(declared).putInt(16, 8193).putInt(20, 8193);
            CRC32 headerCrc = new CRC32();
            headerCrc.update(declared, 12, 17);
            ByteBuffer.wrap(declared).putInt(29, (int) headerCrc.getValue());
            ThreadMXBean threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
            long allocatedBefore = threads.getCurrentThreadAllocatedBytes();
            assertFalse(receive(game, imageId, 0, 1, declared), "declared size too large");
            // 8193 by 8193 pixels at four bytes each would take about 268 million bytes, so
            // staying under 16 million shows the size was refused from the header alone.
            assertTrue(threads.getCurrentThreadAllocatedBytes() - allocatedBefore < 16_000_000L, "pixels were allocated");

            // After all the refusals a fresh upload from index 0 still works and stores the file.
            assertTrue(receive(game, imageId, 0, 2, first));
            assertTrue(receive(game, imageId, 1, 2, second));
            assertTrue(Files.exists(game.imageFolder().resolve(imageId + ".png")));
            assertFalse(Files.exists(game.imageFolder().resolve(hugeId + ".png")));
        }
    }

    @Test
    void placementValidatorRejectsEveryBadRequest(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path png = TestGame.writeImage(folder.resolve("a.png"), 64, 64, 1, "png");
            String imageId = PhotoImageHash.create(ImageIO.read(png.toFile()));
            // The image is stored first, so only the payload fields decide each rejection below.
            assertTrue(PhotoImageServerStorage.saveImageBytes(game.server, Files.readAllBytes(png), imageId));
            String missingId = "0".repeat(64);

            // Arguments are width, height, image width, image height, facing, surface and ID. Each
            // case differs from the accepted payload further down in one way: width 0 or 17,
            // height 17, image width 0 or 8193, or 8000 by 8000 pixels even though each side is
            // under 8193. The others are facing 6, surface -1 or 1, an uppercase ID, or a
            // well-formed ID with nothing saved under it.
            List<PlacePhotoPaintingPayload> rejected = List.of(
                    place(0, 1, 64, 64, 3, 2, imageId),
                    place(17, 1, 64, 64, 3, 2, imageId),
                    place(1, 17, 64, 64, 3, 2, imageId),
                    place(1, 1, 0, 64, 3, 2, imageId),
                    place(1, 1, 8193, 64, 3, 2, imageId),
                    place(1, 1, 8000, 8000, 3, 2, imageId),
                    place(1, 1, 64, 64, 6, 2, imageId),
                    place(1, 1, 64, 64, 3, -1, imageId),
                    place(1, 1, 64, 64, 3, 1, imageId),
                    place(1, 1, 64, 64, 3, 2, imageId.toUpperCase()),
                    place(1, 1, 64, 64, 3, 2, missingId));

            for (PlacePhotoPaintingPayload payload : rejected) {
                ClientPlayNetworking.send(payload);
                assertTrue(game.paintings().isEmpty(), payload.toString());
            }

            // At z 20 the player is too far away; the same payload is accepted with the player at
            // z 4.
            game.player.setPos(2.0, 0.0, 20.0);
            ClientPlayNetworking.send(place(1, 1, 64, 64, 3, 2, imageId));
            assertTrue(game.paintings().isEmpty(), "too far");

            game.player.setPos(2.0, 0.0, 4.0);
            ClientPlayNetworking.send(place(1, 1, 64, 64, 3, 2, imageId));
            assertEquals(1, game.paintings().size());
        }
    }

    @Test
    void olderStorageCallsWritePngsIntoTheWorld(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            BufferedImage image = ImageIO.read(TestGame.writeImage(folder.resolve("a.png"), 32, 32, 1, "png").toFile());
            BufferedImage other = ImageIO.read(TestGame.writeImage(folder.resolve("b.png"), 32, 32, 2, "png").toFile());
            String imageId = PhotoImageHash.create(image);
            String otherId = PhotoImageHash.create(other);

            // The client storage call writes a PNG into the world image folder whose decoded
            // pixels hash back to the ID.
            assertTrue(PhotoImageStorage.saveImage(image, imageId));
            Path stored = game.imageFolder().resolve(imageId + ".png");
            assertEquals(imageId, PhotoImageHash.create(ImageIO.read(stored.toFile())));
            // A file already stored under the ID is kept even when different pixels are passed,
            // and the call still returns true.
            assertTrue(PhotoImageStorage.saveImage(other, imageId), "an existing file is kept");
            assertEquals(imageId, PhotoImageHash.create(ImageIO.read(stored.toFile())));

            // The server call checks the pixels: a mismatched ID returns false, and the matching
            // ID stores the image.
            assertFalse(PhotoImageServerStorage.saveImage(game.server, other, imageId));
            assertTrue(PhotoImageServerStorage.saveImage(game.server, other, otherId));
            assertEquals(otherId, PhotoImageHash.create(ImageIO.read(game.imageFolder().resolve(otherId + ".png").toFile())));
        }
    }

    private static boolean receive(TestGame game, String imageId, int index, int total, byte[] data) {
        return PhotoImageUploadManager.receiveChunk(game.player, new PhotoImageUploadChunkPayload(imageId, index, total, data));
    }

    private static PlacePhotoPaintingPayload place(
            int width, int height, int imageWidth, int imageHeight, int direction, int surface, String imageId) {
        return new PlacePhotoPaintingPayload(
                BlockPos.ZERO, direction, surface, width, height, imageId, false, imageWidth, imageHeight);
    }
}
