/*
 * Checks what happens when a file is picked for the painting item. Readable PNG and JPEG files
 * open the size screen with a recommended size, while broken or unsupported files end with a chat
 * message. Using the item on the server side opens nothing. game.pick gives null when no screen
 * opens.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PickImageTest {
    @Test
    void pickedPngOpensTheSizeScreenWithItsIdAndRecommendation(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path png = TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png");

            assertNotNull(game.pick(png, BlockPos.ZERO, Direction.SOUTH));

            // The ID is recomputed from the decoded pixels; HexFormat over a 32-byte SHA-256
            // digest always gives 64 lowercase hex characters.
            String imageId = PhotoImageHash.create(ImageIO.read(png.toFile()));
            assertTrue(imageId.matches("[0-9a-f]{64}"));
            // The picked image is already registered as a preview texture named after its ID.
            assertNotNull(game.minecraft.getTextureManager().getTexture(
                    Identifier.fromNamespaceAndPath("my_photo_paintings", "preview/" + imageId)));

            Map<String, Integer> texts = game.minecraft.gui.drawScreen().texts;
            // 1600 by 900 is about 1.78 to 1, and the recommendation is 4 wide by 2 high.
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.recommended", 4, 2)));
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.width", 4)));
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.height", 2)));
        }
    }

    @Test
    void squareImageTiesGoToTheLargestSize(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            game.pick(TestGame.writeImage(folder.resolve("square.jpg"), 300, 300, 2, "jpg"), BlockPos.ZERO, Direction.SOUTH);

            // A 1 to 1 image fits 1 by 1 through 4 by 4 equally well, and the recommendation picks
            // the largest.
            assertTrue(game.minecraft.gui.drawScreen().texts.containsKey(
                    TestGame.text("screen.my_photo_paintings.recommended", 4, 4)));
        }
    }

    @Test
    void unreadablePngIsReportedInChat(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            // Eight bytes under a .png name that cannot be decoded as an image.
            Path broken = Files.write(folder.resolve("broken.png"), new byte[]{1, 2, 3, 4, 5, 6, 7, 8});

            assertNull(game.pick(broken, BlockPos.ZERO, Direction.SOUTH));
            assertEquals(List.of(TestGame.text("message.my_photo_paintings.image_read_failed")), game.player.messages);
        }
    }

    @Test
    void usingTheItemOnTheServerSideOpensNoDialog(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            // The file named by the ZENITY_ANSWER environment variable holds the path the picker
            // is to answer with.
            Files.writeString(Path.of(System.getenv("ZENITY_ANSWER")),
                    TestGame.writeImage(folder.resolve("wide.png"), 160, 90, 1, "png").toString());

            // The use on a server level still reports SUCCESS.
            assertEquals(InteractionResult.SUCCESS, ModItems.MY_PHOTO_PAINTING.useOn(
                    new UseOnContext(game.server.overworld(), game.player, BlockPos.ZERO, Direction.SOUTH)));

            // Ticks run for a full second so that a picker result would have time to arrive if one
            // had been started.
            long until = System.currentTimeMillis() + 1000L;
            game.tickUntil(() -> System.currentTimeMillis() > until);
            assertNull(game.minecraft.gui.screen);
            assertTrue(game.player.messages.isEmpty());
        }
    }
}
