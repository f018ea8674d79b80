// Stand-in for Minecraft's EntityRenderState: the entity position extracted for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
}
