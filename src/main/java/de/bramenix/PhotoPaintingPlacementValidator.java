/*
 * Checks a player's painting placement request on the server before anything is placed: painting
 * size, image pixel size, direction values, image id format, presence of the image in server
 * storage and nearness to the player. Checks run in that order, and the first failure prints one
 * line to standard error and returns false. The width and height directions come from
 * PhotoPaintingWallChecker, so the distance test walks the same blocks as the entity's box and
 * survival checks.
 */
package de.bramenix;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;

public final class PhotoPaintingPlacementValidator {

    /**
     * Longest allowed side of a painting, in blocks.
     */
    private static final int MAX_PAINTING_SIZE = 16;
    private static final int MAX_IMAGE_DIMENSION = 8192;
    /**
     * The total pixel cap is tighter than the per-side cap. 8192 by 8192 is 67,108,864 pixels and
     * is rejected, while 8192 by 4882 is 39,993,344 and passes.
     */
    private static final long MAX_IMAGE_PIXELS = 40000000L;

    private static final double MAX_PLACEMENT_DISTANCE = 8.0D;
    /**
     * Squared so distances compare without a square root: 8 blocks becomes 64.
     */
    private static final double MAX_PLACEMENT_DISTANCE_SQR = MAX_PLACEMENT_DISTANCE * MAX_PLACEMENT_DISTANCE;

    private PhotoPaintingPlacementValidator() {
    }

    public static boolean validate(ServerPlayer player, PlacePhotoPaintingPayload payload) {
        // A null player or payload fails without a log line; every later rejection prints one.
        if (player == null || payload == null) {
            return false;
        }

        if (payload.width() < 1 || payload.width() > MAX_PAINTING_SIZE) {
            System.err.println("My Photo Paintings: Rejected placement with invalid painting size from "
                    + player.getName().getString());
            return false;
        }

        if (payload.height() < 1 || payload.height() > MAX_PAINTING_SIZE) {
            System.err.println("My Photo Paintings: Rejected placement with invalid painting size from "
                    + player.getName().getString());
            return false;
        }

        if (payload.imageWidth() < 1 || payload.imageHeight() < 1) {
            System.err.println("My Photo Paintings: Rejected placement with invalid image dimensions from "
                    + player.getName().getString());
            return false;
        }

        if (payload.imageWidth() > MAX_IMAGE_DIMENSION || payload.imageHeight() > MAX_IMAGE_DIMENSION) {
            System.err.println("My Photo Paintings: Rejected placement with invalid image dimensions from "
                    + player.getName().getString());
            return false;
        }

        if ((long) payload.imageWidth() * payload.imageHeight() > MAX_IMAGE_PIXELS) {
            System.err.println("My Photo Paintings: Rejected placement with invalid image dimensions from "
                    + player.getName().getString());
            return false;
        }

        // Bounds both direction values to the six 3D data values 0 to 5 before from3DDataValue
        // turns them into directions below.
        if (payload.direction() < 0 || payload.direction() > 5) {
            System.err.println("My Photo Paintings: Rejected placement with invalid direction data from "
                    + player.getName().getString());
            return false;
        }

        if (payload.surfaceOrientation() < 0 || payload.surfaceOrientation() > 5) {
            System.err.println("My Photo Paintings: Rejected placement with invalid direction data from "
                    + player.getName().getString());
            return false;
        }

        Direction paintingDirection = Direction.from3DDataValue(payload.direction());
        Direction surfaceOrientation = Direction.from3DDataValue(payload.surfaceOrientation());

        // The painting may face any of the six ways, but the orientation must be horizontal,
        // because the direction helpers use it as a heading on floors and ceilings.
        if (!surfaceOrientation.getAxis().isHorizontal()) {
            System.err.println("My Photo Paintings: Rejected placement with invalid surface orientation from "
                    + player.getName().getString());
            return false;
        }

        if (!isValidImageId(payload.imageId())) {
            System.err.println("My Photo Paintings: Rejected placement with invalid image ID from "
                    + player.getName().getString());
            return false;
        }

        // Runs after the format check, so storage is only asked about ids of 64 lowercase hex
        // characters; this message names the image id instead of the player.
        if (!PhotoImageServerStorage.hasImage(player.level().getServer(), payload.imageId())) {
            System.err.println("My Photo Paintings: Rejected placement because image is missing on server: "
                    + payload.imageId());

            return false;
        }

        if (!isPaintingAreaNearPlayer(
                player,
                payload.position(),
                paintingDirection,
                surfaceOrientation,
                payload.width(),
                payload.height()
        )) {
            System.err.println("My Photo Paintings: Rejected placement too far away from player "
                    + player.getName().getString());

            return false;
        }

        return true;
    }

    /**
     * Returns true as soon as one covered block's centre is within 8 blocks of the player's
     * position, so a large painting may start out of reach. Example: player at (0.5, 64, 0.5),
     * origin (10, 64, 0) facing NORTH, width 4. The origin is 10 away (squared 100.25), but the
     * block at x 7 is 7 away (49.25), so the check passes.
     */
    private static boolean isPaintingAreaNearPlayer(
            ServerPlayer player,
            BlockPos origin,
            Direction paintingDirection,
            Direction surfaceOrientation,
            int width,
            int height
    ) {
        if (origin == null) {
            return false;
        }

        Direction widthDirection = PhotoPaintingWallChecker.getSurfaceWidthDirection(
                paintingDirection,
                surfaceOrientation
        );

        Direction heightDirection = PhotoPaintingWallChecker.getSurfaceHeightDirection(
                paintingDirection,
                surfaceOrientation
        );

        double playerX = player.getX();
        double playerY = player.getY();
        double playerZ = player.getZ();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                BlockPos supportPos = origin
                        .relative(widthDirection, x)
                        .relative(heightDirection, y);

                double dx = supportPos.getX() + 0.5D - playerX;
                double dy = supportPos.getY() + 0.5D - playerY;
                double dz = supportPos.getZ() + 0.5D - playerZ;

                double distanceSqr = dx * dx + dy * dy + dz * dz;

                if (distanceSqr <= MAX_PLACEMENT_DISTANCE_SQR) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Accepts exactly 64 characters, each a digit or a lowercase a to f; null, other lengths and
     * uppercase letters fail.
     */
    private static boolean isValidImageId(String imageId) {
        if (imageId == null || imageId.length() != 64) {
            return false;
        }

        for (int i = 0; i < imageId.length(); i++) {
            char character = imageId.charAt(i);
            boolean valid = (character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f');

            if (!valid) {
                return false;
            }
        }

        return true;
    }
}
