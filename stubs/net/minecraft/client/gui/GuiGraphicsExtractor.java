// Stand-in for Minecraft's GuiGraphicsExtractor: draws fills, texts and texture blits onto a java.awt
// image, and keeps each drawn text with its colour.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    public final BufferedImage image;
    public final Map<String, Integer> texts = new LinkedHashMap<>();
    private final Graphics2D graphics;

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.put(text, color);
        graphics.setFont(font.awtFont);
        int baseline = y + font.metrics.getAscent();

        if (shadow) {
            graphics.setColor(Color.BLACK);
            graphics.drawString(text, x + 1, baseline + 1);
        }

        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, baseline);
    }

    public void blit(
            RenderPipeline pipeline,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight
    ) {
        // The pipeline is ignored; pixels are copied on the CPU by nearest sampling and overwrite
        // the image without blending, where the game draws through the pipeline on the GPU.
        NativeImage pixels = Minecraft.getInstance().getTextureManager().getTexture(texture).getPixels();

        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                int sourceX = Math.min(textureWidth - 1, (int) (u + (double) dx * regionWidth / width));
                int sourceY = Math.min(textureHeight - 1, (int) (v + (double) dy * regionHeight / height));

                if (x + dx >= 0 && y + dy >= 0 && x + dx < image.getWidth() && y + dy < image.getHeight()) {
                    image.setRGB(x + dx, y + dy, pixels.getPixel(sourceX, sourceY));
                }
            }
        }
    }
}
