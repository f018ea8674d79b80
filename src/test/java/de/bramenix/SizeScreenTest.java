/*
 * Tests the photo painting size screen by driving it inside a test game. Each test opens the
 * screen, either through the item and file dialog or by building it directly, then draws it and
 * reads back the drawn texts with their colours and the preview image. Button presses then change
 * the size, the display mode or the placement, and the next draw or the player's chat shows the
 * result. The space checks read blocks from the server level, so the tests place stone to make
 * space free or blocked.
 */
package de.bramenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bramenix.client.PhotoPaintingSizeScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SizeScreenTest {
    /**
     * ARGB colours that the screen gives its space texts; the drawn text colour is compared
     * against these.
     */
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;

    @Test
    void sizeScreenShowsThePictureAndFollowsItsButtons(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            PhotoPaintingSizeScreen screen = game.pick(
                    TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png"), BlockPos.ZERO, Direction.SOUTH);
            // The tests reach the size buttons by their index in this list, so reordering the
            // screen's children breaks them.
            List<Button> buttons = screen.children();
            Button confirm = game.button("screen.my_photo_paintings.confirm");

            Map<String, Integer> texts = game.minecraft.gui.drawScreen().texts;
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.title")));
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.file", "wide.png")));
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.image_size", 1600, 900)));
            // The starting size fits on the 4 x 3 wall, so the space text is green and confirm is
            // on.
            assertEquals(GREEN, texts.get(TestGame.text("screen.my_photo_paintings.wall_space_ok")));
            assertTrue(confirm.active);

            // After one press of child 2 the shown width is 5, one more than the wall's 4 blocks,
            // so the space text turns red and confirm turns off.
            buttons.get(2).press();
            texts = game.minecraft.gui.drawScreen().texts;
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.width", 5)));
            assertEquals(RED, texts.get(TestGame.text("screen.my_photo_paintings.wall_space_not_ok")));
            assertFalse(confirm.active);

            // Twenty presses each is more than the range can take, so width must stop at 1 and
            // height at 16 rather than run past them.
            for (int press = 0; press < 20; press++) {
                buttons.get(1).press();
                buttons.get(4).press();
            }

            texts = game.minecraft.gui.drawScreen().texts;
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.width", 1)));
            assertTrue(texts.containsKey(TestGame.text("screen.my_photo_paintings.height", 16)));
        }
    }

    @Test
    void cropShowsTheMiddleOfThePicture(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            game.pick(TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png"), BlockPos.ZERO, Direction.SOUTH);

            BufferedImage fit = game.minecraft.gui.drawScreen().image;
            game.button("screen.my_photo_paintings.display_fit").press();
            // The lookup throws if no button has the crop label, so this line also checks that the
            // fit button changed its label.
            game.button("screen.my_photo_paintings.display_crop");
            BufferedImage crop = game.minecraft.gui.drawScreen().image;

            // Top-left corner of the 4 x 2 preview frame: the crop of a 16:9 picture starts below its top rows.
            assertEquals(0, fit.getRGB(270, 90) >> 8 & 0xFF);
            // Green is y * 255 / 900 in writeImage, so a green above 5 needs a source row of at
            // least 22 (22 * 255 / 900 = 6).
            assertTrue((crop.getRGB(270, 90) >> 8 & 0xFF) > 5);
        }
    }

    @Test
    void floorAndCeilingHaveTheirOwnSpaceTexts(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            Path png = TestGame.writeImage(folder.resolve("wide.png"), 160, 90, 1, "png");
            String imageId = PhotoImageHash.create(ImageIO.read(png.toFile()));

            // A 4 x 4 stone floor at y = -1, covering x and z from 0 to 3, with air above it.
            for (int x = 0; x < 4; x++) {
                for (int z = 0; z < 4; z++) {
                    game.setBlock(new BlockPos(x, -1, z), BlockState.STONE);
                }
            }

            // Built directly rather than through the item, for a 4 x 2 picture on the floor's top
            // face.
            game.minecraft.gui.setScreen(new PhotoPaintingSizeScreen(
                    png.toString(), imageId, 160, 90, 4, 2, new BlockPos(0, -1, 3), Direction.UP, Direction.NORTH));
            assertEquals(GREEN, game.minecraft.gui.drawScreen().texts.get(TestGame.text("screen.my_photo_paintings.floor_space_ok")));

            // A stone above floor block (3, -1, 2) lands inside the painting's area, and the next
            // draw of the same screen shows red.
            game.setBlock(new BlockPos(3, 0, 2), BlockState.STONE);
            assertEquals(RED, game.minecraft.gui.drawScreen().texts.get(TestGame.text("screen.my_photo_paintings.floor_space_not_ok")));

            game.minecraft.gui.setScreen(null);
            game.minecraft.gui.setScreen(new PhotoPaintingSizeScreen(
                    png.toString(), imageId, 160, 90, 4, 2, new BlockPos(0, 5, 3), Direction.DOWN, Direction.NORTH));
            assertEquals(RED, game.minecraft.gui.drawScreen().texts.get(TestGame.text("screen.my_photo_paintings.ceiling_space_not_ok")));
        }
    }

    @Test
    void confirmWithoutSpaceSaysSoAndCancelReleasesThePreview(@TempDir Path folder) throws Exception {
        try (TestGame game = new TestGame(folder)) {
            game.buildWall();
            Path png = TestGame.writeImage(folder.resolve("wide.png"), 1600, 900, 1, "png");
            PhotoPaintingSizeScreen screen = game.pick(png, BlockPos.ZERO, Direction.SOUTH);
            Identifier preview = Identifier.fromNamespaceAndPath(
                    "my_photo_paintings", "preview/" + PhotoImageHash.create(ImageIO.read(png.toFile())));
            game.minecraft.gui.drawScreen();

            // A stone one block in front of the wall, at (1, 1, 1), fills space that the painting
            // needs.
            game.setBlock(new BlockPos(1, 1, 1), BlockState.STONE);
            game.button("screen.my_photo_paintings.confirm").press();
            assertEquals(List.of(TestGame.text("message.my_photo_paintings.no_wall_space")), game.player.messages);
            // A refused confirm leaves the screen open and keeps its preview texture.
            assertSame(screen, game.minecraft.gui.screen);
            assertNotNull(game.minecraft.getTextureManager().getTexture(preview));

            game.button("screen.my_photo_paintings.cancel").press();
            // Cancel closes the screen and releases the preview texture without spawning a
            // painting.
            assertNull(game.minecraft.gui.screen);
            assertNull(game.minecraft.getTextureManager().getTexture(preview));
            assertTrue(game.paintings().isEmpty());
        }
    }
}
