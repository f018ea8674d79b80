// Stand-in for Minecraft's Gui: the open screen, set up at 480 x 270 GUI pixels and drawable into an image.
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public Screen screen;

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }

        this.screen = screen;

        if (screen != null) {
            screen.init(Minecraft.getInstance(), 480, 270);
        }
    }

    public GuiGraphicsExtractor drawScreen() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(
                new BufferedImage(screen.width, screen.height, BufferedImage.TYPE_INT_ARGB)
        );
        graphics.fill(0, 0, screen.width, screen.height, 0xFF202020);
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        return graphics;
    }
}
