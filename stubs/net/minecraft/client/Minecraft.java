// Stand-in for Minecraft's client: game directory, level, player, screens, textures and a task queue
// that the client tick runs before END_CLIENT_TICK.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public Level level;
    /**
     * Holds the server's own ServerPlayer, where the game's client keeps a separate LocalPlayer.
     */
    public ServerPlayer player;

    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer singleplayerServer;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerPlayer joinSingleplayer(IntegratedServer server, String playerName) {
        singleplayerServer = server;
        player = new ServerPlayer(server.overworld(), playerName);
        level = server.overworld().createClientView();
        return player;
    }

    /**
     * Uses an item on a block face, as the game does: first on the client, then on the server.
     */
    public void useItemOn(Item item, BlockPos pos, Direction face) {
        // The client use and the server use run back to back on this thread with one shared player
        // object; in the game the server side acts later, on its own thread, after a packet.
        item.useOn(new UseOnContext(level, player, pos, face));
        item.useOn(new UseOnContext(player.level(), player, pos, face));
    }

    public void tick() {
        Runnable task;

        while ((task = tasks.poll()) != null) {
            task.run();
        }

        ClientTickEvents.END_CLIENT_TICK.invoker().accept(this);
    }

    public void disconnect() {
        gui.setScreen(null);
        singleplayerServer.disconnect(player);
        ClientPlayConnectionEvents.DISCONNECT.invoker().accept(new ClientPacketListener(), this);
        level = null;
        player = null;
        singleplayerServer = null;
    }
}
