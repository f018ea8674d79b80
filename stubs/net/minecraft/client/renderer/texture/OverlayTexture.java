// Stand-in for Minecraft's OverlayTexture: the plain "no overlay" value.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
