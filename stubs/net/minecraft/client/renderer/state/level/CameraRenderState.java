// Stand-in for Minecraft's CameraRenderState: the camera stays at the world origin.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
