// Stand-in for Minecraft's Player: a named entity whose chat lines are printed and kept.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    public final List<String> messages = new ArrayList<>();
    private final String name;

    public Player(Level level, String name) {
        super(null, level);
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    /**
     * Records and prints the line; Minecraft's server player sends it to the client instead.
     */
    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[Chat to " + name + "] " + message.getString());
    }
}
