package de.bramenix;

import static org.junit.jupiter.api.Assertions.fail;

import de.bramenix.client.PhotoPaintingSizeScreen;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.loader.EntrypointLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * One singleplayer game on the stand-in host: the mod is started once per test run from fabric.mod.json,
 * then each game has its own game directory, integrated server and player.
 */
final class TestGame implements AutoCloseable {
    /**
     * Mod entrypoints run once per JVM, so every game in a test run shares the mod's static state.
     */
    private static boolean modsStarted;

    final Path folder;
    final Minecraft minecraft;
    final IntegratedServer server;
    final ServerPlayer player;

    TestGame(Path folder) throws Exception {
        // Mods start before the server so that their listeners are registered before start fires
        // the server events.
        startMods();
        this.folder = folder;
        this.minecraft = new Minecraft(folder.toFile());
        this.server = new IntegratedServer(folder.resolve("world"));
        this.server.start();
        this.player = minecraft.joinSingleplayer(server, "Tester");
    }

    static synchronized void startMods() throws Exception {
        if (!modsStarted) {
            EntrypointLauncher.startMods();
            modsStarted = true;
        }
    }

    /**
     * A stone wall 4 wide (x 0..3) and 3 high (y 0..2) at z = 0 with air in front, and the player
     * 4 blocks south of it, facing north.
     */
    void buildWall() {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                setBlock(new BlockPos(x, y, 0), BlockState.STONE);
            }
        }

        player.setPos(2.0, 0.0, 4.0);
        player.setYRot(180.0F);
    }

    void setBlock(BlockPos pos, BlockState state) {
        server.overworld().setBlockAndUpdate(pos, state);
    }

    /**
     * Uses the item on the face, picks the file in the file dialog and ticks until a screen or a chat line shows.
     */
    PhotoPaintingSizeScreen pick(Path file, BlockPos pos, Direction face) throws Exception {
        // The file dialog answers with the path written to the file named by ZENITY_ANSWER. If
        // that variable is unset, Path.of throws a NullPointerException.
        Files.writeString(Path.of(System.getenv("ZENITY_ANSWER")), file.toString());
        // Counting lines first lets a chat reply, such as an error, end the wait as well as a
        // screen.
        int messages = player.messages.size();
        minecraft.useItemOn(ModItems.MY_PHOTO_PAINTING, pos, face);
        tickUntil(() -> minecraft.gui.screen != null || player.messages.size() > messages);
        // Null when a chat line came instead of a screen; ClassCastException if a different screen
        // opened.
        return (PhotoPaintingSizeScreen) minecraft.gui.screen;
    }

    void tickUntil(BooleanSupplier done) throws InterruptedException {
        // At 5 ms per round, the 15 s limit allows roughly 3000 client and server ticks before
        // fail throws.
        long deadline = System.currentTimeMillis() + 15_000L;

        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("The game did not get there in time");
            }

            minecraft.tick();
            server.tickServer();
            Thread.sleep(5L);
        }
    }

    /**
     * The first child whose translated label matches wins; orElseThrow fails the test if none
     * does.
     */
    Button button(String key) {
        String text = text(key);
        return minecraft.gui.screen.children().stream()
                .filter(button -> button.getMessage().getString().equals(text))
                .findFirst()
                .orElseThrow();
    }

    List<PhotoPaintingEntity> paintings() {
        // Only paintings within 100 blocks of the origin on each axis are counted.
        return server.overworld().getEntitiesOfClass(PhotoPaintingEntity.class, new AABB(-100, -100, -100, 100, 100, 100));
    }

    /**
     * Stores the picture on the server, as a finished upload does, and returns its ID.
     */
    String storeImage(Path file) throws Exception {
        // The ID comes from the decoded pixels, while the stored bytes are the file as written.
        String imageId = PhotoImageHash.create(ImageIO.read(file.toFile()));
        PhotoImageServerStorage.saveImageBytes(server, Files.readAllBytes(file), imageId);
        return imageId;
    }

    /**
     * Hangs a painting in the server level the way BrameNix's placement receiver does.
     */
    PhotoPaintingEntity hang(String imageId, BlockPos origin, int width, int height, Direction direction,
                             Direction surfaceOrientation, boolean crop, int imageWidth, int imageHeight) {
        PhotoPaintingEntity painting = new PhotoPaintingEntity(ModEntities.PHOTO_PAINTING, server.overworld());
        painting.setPlacementOrigin(origin);
        painting.setPaintingData(width, height, direction, surfaceOrientation);
        painting.setImageId(imageId);
        painting.setCropMode(crop);
        painting.setImageSize(imageWidth, imageHeight);
        // Centred on the origin block in x and z, at the block's bottom in y.
        painting.setPos(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        // The box depends on the data and position set above, so it is refreshed after them and
        // before the entity is added.
        painting.refreshBoundingBox();
        server.overworld().addFreshEntity(painting);
        return painting;
    }

    Path imageFolder() {
        return folder.resolve("world/my_photo_paintings/images");
    }

    /**
     * Resolving the key with the same arguments yields exactly the string the screen draws.
     */
    static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * Writes a picture whose colours run across it (different for every seed) as "png" or "jpg".
     */
    static Path writeImage(Path file, int width, int height, int seed, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Red is x * 255 / width, green is y * 255 / height, and blue is the seed's low
                // byte. At x = 800 of 1600, red is 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | seed & 0xFF);
            }
        }

        ImageIO.write(image, format, file.toFile());
        return file;
    }

    @Override
    public void close() {
        // The client leaves before the server stops.
        minecraft.disconnect();
        server.stopServer();
    }
}
