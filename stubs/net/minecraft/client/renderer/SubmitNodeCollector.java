// Stand-in for Minecraft's SubmitNodeCollector: runs custom geometry at once into a recording VertexConsumer.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    public final List<RenderType> renderTypes = new ArrayList<>();
    /**
     * Every submit records into this one VertexConsumer, whatever render type it names.
     */
    public final VertexConsumer vertices = new VertexConsumer();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderTypes.add(renderType);
        renderer.render(poseStack.last(), vertices);
    }

    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertexConsumer);
    }
}
