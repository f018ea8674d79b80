// Stand-in for Blaze3D's VertexConsumer: records each vertex (position through the pose matrix,
// colour, UV, overlay, light and normal) instead of sending it to a GPU.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Blaze3D's VertexConsumer is an interface that writes into a buffer; this class keeps each vertex
 * as an object in a public list for tests.
 */
public class VertexConsumer {
    public final List<Vertex> vertices = new ArrayList<>();

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        vertices.add(new Vertex(pose.transformPosition(x, y, z, new Vector3f())));
        return this;
    }

    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        last().color = alpha << 24 | red << 16 | green << 8 | blue;
        return this;
    }

    public VertexConsumer setUv(float u, float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    public VertexConsumer setOverlay(int overlay) {
        last().overlay = overlay;
        return this;
    }

    public VertexConsumer setLight(int light) {
        last().light = light;
        return this;
    }

    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        last().normal = pose.normal().transform(new Vector3f(x, y, z));
        return this;
    }

    private Vertex last() {
        return vertices.get(vertices.size() - 1);
    }

    public static final class Vertex {
        public final Vector3f position;
        public int color;
        public float u;
        public float v;
        public int overlay;
        public int light;
        public Vector3f normal;

        private Vertex(Vector3f position) {
            this.position = position;
        }
    }
}
