// Stand-in for Minecraft's client start: the example that plays the game's and Fabric Loader's part
// around the mod, one printed line a step. All the rest is the mod's own code.
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.VertexConsumer;

import de.bramenix.ModItems;
import de.bramenix.PhotoPaintingEntity;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.EntrypointLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

public final class Main {
    private static Minecraft minecraft;
    private static IntegratedServer server;

    private Main() {
    }

    /**
     * The arguments are ignored, unlike the game's launch options. The mods start before any
     * Minecraft object exists, so getInstance() is still null inside their initialisers, whereas
     * the game already has its client object by then.
     */
    public static void main(String[] args) throws Exception {
        EntrypointLauncher.startMods();
        step("1. Mod started from fabric.mod.json (main, then client entrypoints)");

        Path gameDirectory = Path.of("run").toAbsolutePath();
        minecraft = new Minecraft(gameDirectory.toFile());
        server = new IntegratedServer(gameDirectory.resolve("world"));
        server.start();
        ServerPlayer player = minecraft.joinSingleplayer(server, "Player");
        step("2. Integrated server started on " + server.getWorldPath(LevelResource.ROOT));

        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                server.overworld().setBlockAndUpdate(new BlockPos(x, y, 0), BlockState.STONE);
            }
        }

        player.setPos(2.0, 0.0, 4.0);
        player.setYRot(180.0F);
        step("3. Stone wall x 0..3, y 0..3 at z 0; player at 2, 0, 4 facing " + player.getDirection());

        minecraft.useItemOn(ModItems.MY_PHOTO_PAINTING, BlockPos.ZERO, Direction.SOUTH);
        step("4. Photo Painting used on the wall's bottom-left block: pick an image in the file dialog");

        tickUntil(() -> minecraft.gui.screen != null || !player.messages.isEmpty());

        if (minecraft.gui.screen == null) {
            step("The picked file was refused: " + player.messages);
            stop();
            return;
        }

        GuiGraphicsExtractor drawn = minecraft.gui.drawScreen();
        ImageIO.write(drawn.image, "png", gameDirectory.resolve("screen.png").toFile());
        step("5. Size screen opened, written to run/screen.png: " + String.join(" | ", drawn.texts.keySet()));

        String confirm = Component.translatable("screen.my_photo_paintings.confirm").getString();
        minecraft.gui.screen.children().stream()
                .filter(button -> button.getMessage().getString().equals(confirm))
                .findFirst()
                .orElseThrow()
                .press();

        AABB everywhere = new AABB(-64, -64, -64, 64, 64, 64);
        tickUntil(() -> !server.overworld().getEntitiesOfClass(PhotoPaintingEntity.class, everywhere).isEmpty());
        PhotoPaintingEntity painting = server.overworld().getEntitiesOfClass(PhotoPaintingEntity.class, everywhere).get(0);
        step("6. Painting stands: " + painting.getPaintingWidth() + " x " + painting.getPaintingHeight()
                + " blocks, facing " + painting.getPaintingDirection() + ", image " + painting.getImageId()
                + ", crop mode " + painting.isCropMode());

        SubmitNodeCollector[] frame = new SubmitNodeCollector[1];
        tickUntil(() -> {
            frame[0] = EntityRendererRegistry.render(painting);
            return !frame[0].renderTypes.isEmpty()
                    && !frame[0].renderTypes.get(0).texture().equals(MissingTextureAtlasSprite.getLocation());
        });
        StringBuilder quad = new StringBuilder();

        for (VertexConsumer.Vertex vertex : frame[0].vertices.vertices) {
            quad.append(String.format(" (%.2f, %.2f, %.2f uv %.3f, %.3f)",
                    vertex.position.x, vertex.position.y, vertex.position.z, vertex.u, vertex.v));
        }

        step("7. Rendered with " + frame[0].renderTypes.get(0).texture() + ":" + quad);

        server.saveEverything(true, false);
        painting.hurtServer(server.overworld(), new DamageSource(player), 1.0F);
        server.saveEverything(true, false);
        File[] images = gameDirectory.resolve("world/my_photo_paintings/images").toFile().listFiles();
        step("8. Saved, broke the painting, saved again; images left in the world: "
                + (images == null ? List.of() : List.of(images)));
        stop();
    }

    private static void stop() {
        server.stopServer();
        minecraft.disconnect();
        step("Server stopped and client disconnected");
    }

    /**
     * Each round runs queued client tasks and the client tick, then one server tick, then sleeps
     * 50 ms, the game's tick length; both sides share this one thread, whereas the game runs the
     * integrated server on a thread of its own.
     */
    private static void tickUntil(BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            minecraft.tick();
            server.tickServer();
            Thread.sleep(50L);
        }
    }

    private static void step(String text) {
        System.out.println("[Game] " + text);
    }
}
