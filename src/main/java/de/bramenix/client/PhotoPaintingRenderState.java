package de.bramenix.client;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Client-side render state of a photo painting.
 *
 * Stores all information needed by the renderer.
 */
public class PhotoPaintingRenderState extends EntityRenderState {
    /**
     * Visual width of the painting in blocks.
     */
    public int paintingWidth = 1;

    /**
     * Visual height of the painting in blocks.
     */
    public int paintingHeight = 1;

    /**
     * Pixel width of the source image.
     */
    public int imageWidth = 1;

    /**
     * Pixel height of the source image.
     */
    public int imageHeight = 1;

    /**
     * Light values for the four corners of the rendered quad.
     */
    public int lightBottomLeft = 0;
    public int lightBottomRight = 0;
    public int lightTopRight = 0;
    public int lightTopLeft = 0;

    /**
     * Unique content-based ID of the displayed image.
     */
    public String imageId = "";

    /**
     * True when the image is cropped to preserve its aspect ratio.
     */
    public boolean cropMode = false;

    /**
     * Direction of the painting.
     */
    public Direction paintingDirection = Direction.NORTH;

    /**
     * Orientation of the surface the painting was placed on.
     */
    public Direction surfaceOrientation = Direction.NORTH;

    public BlockPos placementOrigin = BlockPos.ZERO;

    public double entityX = 0.0D;
    public double entityY = 0.0D;
    public double entityZ = 0.0D;
    public int entityId = -1;

    public double boxMinX = 0.0D;
    public double boxMinY = 0.0D;
    public double boxMinZ = 0.0D;
    public double boxMaxX = 0.0D;
    public double boxMaxY = 0.0D;
    public double boxMaxZ = 0.0D;
}
