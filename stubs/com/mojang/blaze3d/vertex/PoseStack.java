// Stand-in for Blaze3D's PoseStack: one pose with its JOML position and normal matrices.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PoseStack {
    /**
     * There is only one pose, with no pushPose or popPose as in Blaze3D.
     */
    private final Pose pose = new Pose(new Matrix4f(), new Matrix3f());

    public Pose last() {
        return pose;
    }

    public record Pose(Matrix4f pose, Matrix3f normal) {
    }
}
