/*
 * Draws a photo painting entity as one textured quad, upright on a wall or flat on a floor or
 * ceiling. extractRenderState copies size, image, orientation, position and bounding box data from
 * the entity and samples light in the four blocks in front of the painting's corners. submit looks
 * up the photo texture and queues renderPhoto, which picks texture coordinates for fit or crop
 * display and hands off to the wall or horizontal builder. Both builders give corner positions
 * relative to the entity's stored position and emit four vertices through addVertex.
 */
package de.bramenix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.bramenix.PhotoPaintingEntity;
import de.bramenix.PhotoPaintingWallChecker;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;

public class PhotoPaintingRenderer
        extends EntityRenderer<PhotoPaintingEntity, PhotoPaintingRenderState> {

    public PhotoPaintingRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public PhotoPaintingRenderState createRenderState() {
        return new PhotoPaintingRenderState();
    }

    @Override
    public void extractRenderState(
            PhotoPaintingEntity entity,
            PhotoPaintingRenderState state,
            float tickProgress
    ) {
        super.extractRenderState(entity, state, tickProgress);

        state.paintingWidth = entity.getPaintingWidth();
        state.paintingHeight = entity.getPaintingHeight();
        state.imageWidth = entity.getImageWidth();
        state.imageHeight = entity.getImageHeight();
        state.imageId = entity.getImageId();
        state.cropMode = entity.isCropMode();

        state.paintingDirection = entity.getPaintingDirection();
        state.surfaceOrientation = entity.getSurfaceOrientation();

        // The surface's width and height directions, from the painting direction and surface
        // orientation, are used to step from the origin to the far corners.
        Direction widthDirection = PhotoPaintingWallChecker.getSurfaceWidthDirection(
                entity.getPaintingDirection(),
                entity.getSurfaceOrientation()
        );

        Direction heightDirection = PhotoPaintingWallChecker.getSurfaceHeightDirection(
                entity.getPaintingDirection(),
                entity.getSurfaceOrientation()
        );

        BlockPos lightOrigin = entity.getPlacementOrigin();

        // Light is sampled one block out along the painting direction, where the quad is drawn
        // (0.01 past the origin block's face), not in the block it covers. For a width of 3, the
        // bottom-right sample is the origin moved 2 blocks along widthDirection and then one block
        // out.
        BlockPos bottomLeftLightPos = lightOrigin.relative(entity.getPaintingDirection());

        BlockPos bottomRightLightPos = lightOrigin
                .relative(widthDirection, entity.getPaintingWidth() - 1)
                .relative(entity.getPaintingDirection());

        BlockPos topLeftLightPos = lightOrigin
                .relative(heightDirection, entity.getPaintingHeight() - 1)
                .relative(entity.getPaintingDirection());

        BlockPos topRightLightPos = lightOrigin
                .relative(widthDirection, entity.getPaintingWidth() - 1)
                .relative(heightDirection, entity.getPaintingHeight() - 1)
                .relative(entity.getPaintingDirection());

        // One light value per corner, each later attached to the matching vertex, so light can
        // vary across a large painting.
        state.lightBottomLeft = LightCoordsUtil.getLightCoords(entity.level(), bottomLeftLightPos);
        state.lightBottomRight = LightCoordsUtil.getLightCoords(entity.level(), bottomRightLightPos);
        state.lightTopLeft = LightCoordsUtil.getLightCoords(entity.level(), topLeftLightPos);
        state.lightTopRight = LightCoordsUtil.getLightCoords(entity.level(), topRightLightPos);

        state.placementOrigin = entity.getPlacementOrigin();
        state.entityX = entity.getX();
        state.entityY = entity.getY();
        state.entityZ = entity.getZ();

        state.entityId = entity.getId();

        AABB box = entity.getBoundingBox();

        state.boxMinX = box.minX;
        state.boxMinY = box.minY;
        state.boxMinZ = box.minZ;

        state.boxMaxX = box.maxX;
        state.boxMaxY = box.maxY;
        state.boxMaxZ = box.maxZ;
    }

    @Override
    public void submit(
            PhotoPaintingRenderState state,
            PoseStack poseStack,
            SubmitNodeCollector queue,
            CameraRenderState cameraState
    ) {
        super.submit(state, poseStack, queue, cameraState);

        // A null texture skips drawing this painting for this frame; the base renderer's
        // submission above has already run.
        Identifier photoTexture = PhotoTextureLoader.getTexture(state.imageId);

        if (photoTexture == null) {
            return;
        }

        // The geometry callback builds the quad from the captured state with the cutout entity
        // render type bound to the photo texture.
        queue.submitCustomGeometry(
                poseStack,
                RenderTypes.entityCutout(photoTexture),
                (pose, vertexConsumer) -> renderPhoto(state, pose, vertexConsumer)
        );
    }

    private static void renderPhoto(
            PhotoPaintingRenderState state,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer
    ) {
        // Defaults map the whole image onto the quad, so fit mode stretches it to the painting's
        // block size.
        float uLeft = 0.0F;
        float uRight = 1.0F;
        float vTop = 0.0F;
        float vBottom = 1.0F;

        // Crop needs all four sizes positive, which also keeps the aspect divisions below from
        // dividing by zero; otherwise the full range is kept.
        if (
                state.cropMode
                        && state.imageWidth > 0
                        && state.imageHeight > 0
                        && state.paintingWidth > 0
                        && state.paintingHeight > 0
        ) {
            double imageAspect = (double) state.imageWidth / state.imageHeight;
            double paintingAspect = (double) state.paintingWidth / state.paintingHeight;

            // A wider image is trimmed equally on left and right. Example: a 1600x900 image
            // (aspect 1.777...) on a 1x1 painting leaves a visible fraction of 0.5625, a margin of
            // 0.21875, and u from 0.21875 to 0.78125.
            if (imageAspect > paintingAspect) {
                double visibleFraction = paintingAspect / imageAspect;
                float margin = (float) ((1.0 - visibleFraction) / 2.0);

                uLeft = margin;
                uRight = 1.0F - margin;
            } else if (imageAspect < paintingAspect) {
                double visibleFraction = imageAspect / paintingAspect;
                float margin = (float) ((1.0 - visibleFraction) / 2.0);

                vTop = margin;
                vBottom = 1.0F - margin;
            }
        }

        // Horizontal directions are walls; UP and DOWN go to the floor and ceiling builder.
        if (state.paintingDirection.getAxis().isHorizontal()) {
            renderWallPhoto(state, pose, vertexConsumer, uLeft, uRight, vTop, vBottom);
            return;
        }

        renderHorizontalPhoto(state, pose, vertexConsumer, uLeft, uRight, vTop, vBottom);
    }

    private static void renderWallPhoto(
            PhotoPaintingRenderState state,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            float uLeft,
            float uRight,
            float vTop,
            float vBottom
    ) {
        double originX = state.placementOrigin.getX();
        double originY = state.placementOrigin.getY();
        double originZ = state.placementOrigin.getZ();

        double width = state.paintingWidth;
        double height = state.paintingHeight;

        // Wall paintings always grow upward from the origin block's Y, so the top sits height
        // blocks above the bottom.
        float bottom = (float) (originY - state.entityY);
        float top = (float) (originY + height - state.entityY);

        float leftX;
        float leftZ;
        float rightX;
        float rightZ;

        float normalX = 0.0F;
        float normalY = 0.0F;
        float normalZ = 0.0F;

        // Each case puts the quad 0.01 outside the origin block's face on the painting side and
        // picks the left edge so the image runs left to right for a viewer facing that face. NORTH
        // and EAST start at the block's +1 edge and extend in the negative direction. Example:
        // SOUTH, origin x 10, width 3 gives x from 10 to 13 at z origin+1.01.
        switch (state.paintingDirection) {
            case SOUTH -> {

                leftX = (float) (originX - state.entityX);
                rightX = (float) (originX + width - state.entityX);
                leftZ = (float) (originZ + 1.01 - state.entityZ);
                rightZ = leftZ;

                normalZ = 1.0F;
            }

            case NORTH -> {

                leftX = (float) (originX + 1.0 - state.entityX);
                rightX = (float) (originX + 1.0 - width - state.entityX);
                leftZ = (float) (originZ - 0.01 - state.entityZ);
                rightZ = leftZ;

                normalZ = -1.0F;
            }

            case EAST -> {

                leftX = (float) (originX + 1.01 - state.entityX);
                rightX = leftX;
                leftZ = (float) (originZ + 1.0 - state.entityZ);
                rightZ = (float) (originZ + 1.0 - width - state.entityZ);

                normalX = 1.0F;
            }

            case WEST -> {

                leftX = (float) (originX - 0.01 - state.entityX);
                rightX = leftX;
                leftZ = (float) (originZ - state.entityZ);
                rightZ = (float) (originZ + width - state.entityZ);

                normalX = -1.0F;
            }

            // UP and DOWN are routed elsewhere by renderPhoto; any other value draws nothing.
            default -> {
                return;
            }
        }

        // Corners go bottom-left, bottom-right, top-right, top-left, each with its own sampled
        // light; the bottom edge takes vBottom because v grows downward in the texture.
        addVertex(pose, vertexConsumer, leftX, bottom, leftZ, uLeft, vBottom, state.lightBottomLeft, normalX, normalY, normalZ);
        addVertex(pose, vertexConsumer, rightX, bottom, rightZ, uRight, vBottom, state.lightBottomRight, normalX, normalY, normalZ);
        addVertex(pose, vertexConsumer, rightX, top, rightZ, uRight, vTop, state.lightTopRight, normalX, normalY, normalZ);
        addVertex(pose, vertexConsumer, leftX, top, leftZ, uLeft, vTop, state.lightTopLeft, normalX, normalY, normalZ);
    }

    private static void renderHorizontalPhoto(
            PhotoPaintingRenderState state,
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            float uLeft,
            float uRight,
            float vTop,
            float vBottom
    ) {
        Direction widthDirection = PhotoPaintingWallChecker.getSurfaceWidthDirection(
                state.paintingDirection,
                state.surfaceOrientation
        );

        Direction heightDirection = PhotoPaintingWallChecker.getSurfaceHeightDirection(
                state.paintingDirection,
                state.surfaceOrientation
        );

        double originX = state.placementOrigin.getX();
        double originY = state.placementOrigin.getY();
        double originZ = state.placementOrigin.getZ();

        // When either surface direction steps negative on an axis, the start corner moves to the
        // block's +1 edge so whole-block steps still cover the origin block. Example:
        // widthDirection stepX -1, origin x 10, width 2 gives startX 11 and the right edge at 9,
        // spanning blocks 9 and 10.
        double startX = originX;
        double startZ = originZ;

        if (widthDirection.getStepX() < 0 || heightDirection.getStepX() < 0) {
            startX += 1.0;
        }

        if (widthDirection.getStepZ() < 0 || heightDirection.getStepZ() < 0) {
            startZ += 1.0;
        }

        // The plane sits 0.01 above the block's top face for UP and 0.01 below its bottom face for
        // DOWN.
        double planeY = state.paintingDirection == Direction.UP
                ? originY + 1.01
                : originY - 0.01;

        double bottomLeftX = startX;
        double bottomLeftZ = startZ;

        // Each corner is the start moved by whole painting lengths along the width direction, the
        // height direction, or both.
        double bottomRightX =
                startX + widthDirection.getStepX() * state.paintingWidth;

        double bottomRightZ =
                startZ + widthDirection.getStepZ() * state.paintingWidth;

        double topLeftX =
                startX + heightDirection.getStepX() * state.paintingHeight;

        double topLeftZ =
                startZ + heightDirection.getStepZ() * state.paintingHeight;

        double topRightX =
                bottomRightX + heightDirection.getStepX() * state.paintingHeight;

        double topRightZ =
                bottomRightZ + heightDirection.getStepZ() * state.paintingHeight;

        // All four corners share the plane's Y and are made relative to the entity's stored
        // position.
        float blX = (float) (bottomLeftX - state.entityX);
        float blY = (float) (planeY - state.entityY);
        float blZ = (float) (bottomLeftZ - state.entityZ);

        float brX = (float) (bottomRightX - state.entityX);
        float brY = blY;
        float brZ = (float) (bottomRightZ - state.entityZ);

        float trX = (float) (topRightX - state.entityX);
        float trY = blY;
        float trZ = (float) (topRightZ - state.entityZ);

        float tlX = (float) (topLeftX - state.entityX);
        float tlY = blY;
        float tlZ = (float) (topLeftZ - state.entityZ);

        float normalY = state.paintingDirection == Direction.UP
                ? 1.0F
                : -1.0F;

        // Swapping both u ends and both v ends turns the mapped image a half turn compared with
        // UP.
        if (state.paintingDirection == Direction.DOWN) {
            float oldULeft = uLeft;

            uLeft = uRight;
            uRight = oldULeft;

            float oldVTop = vTop;

            vTop = vBottom;
            vBottom = oldVTop;
        }

        // Same corner order as the wall quad, with a normal pointing straight up or down.
        addVertex(pose, vertexConsumer, blX, blY, blZ, uLeft, vBottom, state.lightBottomLeft, 0.0F, normalY, 0.0F);
        addVertex(pose, vertexConsumer, brX, brY, brZ, uRight, vBottom, state.lightBottomRight, 0.0F, normalY, 0.0F);
        addVertex(pose, vertexConsumer, trX, trY, trZ, uRight, vTop, state.lightTopRight, 0.0F, normalY, 0.0F);
        addVertex(pose, vertexConsumer, tlX, tlY, tlZ, uLeft, vTop, state.lightTopLeft, 0.0F, normalY, 0.0F);
    }

    /**
     * Every vertex is opaque white with no overlay, so the texture's own colours show, lit by the
     * given light; the normal is transformed by the pose.
     */
    private static void addVertex(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            float x,
            float y,
            float z,
            float u,
            float v,
            int light,
            float normalX,
            float normalY,
            float normalZ
    ) {
        vertexConsumer
                .addVertex(pose.pose(), x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, normalX, normalY, normalZ);
    }
}
