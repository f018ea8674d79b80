// Stand-in for Minecraft's Button: a message, bounds, an active flag and a press action.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button {
    public boolean active = true;

    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /**
     * A click on the button: it acts only while active.
     */
    public void press() {
        if (active) {
            onPress.onPress(this);
        }
    }

    /**
     * Draws a flat grey box with centred shadowed text in place of the game's button sprites; the
     * mouse position is ignored, so hovering never highlights the button.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(x, y, x + width, y + height, active ? 0xFF707070 : 0xFF383838);
        String text = message.getString();
        int textX = x + (width - Minecraft.getInstance().font.width(text)) / 2;
        graphics.text(Minecraft.getInstance().font, text, textX, y + 6, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}
