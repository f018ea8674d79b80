/*
 * Runs one client-side painting placement through a check, upload and place exchange with the
 * server. begin stores a single pending placement, detects the source image's format from its
 * bytes and asks the server whether the image id already exists. handleImageStatus then either
 * sends the placement at once or starts an upload, and handleUploadResult sends it once the upload
 * succeeds. Only one placement is pending at a time: a new begin replaces it, and replies carrying
 * another image id are ignored. Failures and resetConnectionState clear it.
 */
package de.bramenix.client;

import de.bramenix.CheckPhotoImagePayload;
import de.bramenix.PhotoImageFormat;
import de.bramenix.PhotoImageStatusPayload;
import de.bramenix.PhotoImageUploadResultPayload;
import de.bramenix.PlacePhotoPaintingPayload;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class PhotoPlacementCoordinator {
    /**
     * Shared by every handler below; null means no placement is waiting for a server reply.
     */
    private static PendingPlacement pendingPlacement;

    private PhotoPlacementCoordinator() {
    }

    public static void begin(
            String selectedPath,
            String imageId,
            BlockPos placementOrigin,
            Direction clickedFace,
            Direction playerDirection,
            int width,
            int height,
            boolean cropMode,
            int imageWidth,
            int imageHeight
    ) {
        // Stored before the check request is sent so the status reply can be matched to it; both
        // detection failures below clear it again.
        pendingPlacement = new PendingPlacement(
                selectedPath,
                imageId,
                placementOrigin,
                clickedFace,
                playerDirection,
                width,
                height,
                cropMode,
                imageWidth,
                imageHeight
        );

        String imageFormat;

        try {
            // The whole file is read only to detect its format. A missing or unreadable path
            // throws here and takes the catch branch.
            byte[] sourceBytes = Files.readAllBytes(Path.of(selectedPath));
            imageFormat = PhotoImageFormat.detectExtension(sourceBytes);
        } catch (Exception exception) {
            System.err.println("My Photo Paintings: Source image format could not be detected.");
            exception.printStackTrace();
            pendingPlacement = null;
            return;
        }

        // A null extension from the detector counts as an unsupported format and abandons the
        // placement.
        if (imageFormat == null) {
            System.err.println("My Photo Paintings: Unsupported source image format.");
            pendingPlacement = null;
            return;
        }

        ClientPlayNetworking.send(
                new CheckPhotoImagePayload(imageId, imageFormat)
        );
    }

    public static void handleImageStatus(PhotoImageStatusPayload payload) {
        if (pendingPlacement == null) {
            return;
        }

        // Replies for a different image id, such as a late answer to an earlier begin call, must
        // not act on the current placement.
        if (!pendingPlacement.imageId().equals(payload.imageId())) {
            return;
        }

        if (payload.exists()) {
            sendPlacement();
            return;
        }

        // The upload only reports whether it started. The placement stays pending until
        // handleUploadResult receives the outcome.
        boolean uploadStarted = PhotoImageUploadClient.upload(
                pendingPlacement.selectedPath(),
                pendingPlacement.imageId()
        );

        if (!uploadStarted) {
            System.err.println("My Photo Paintings: Image upload could not be started.");
            pendingPlacement = null;
        }
    }

    public static void handleUploadResult(PhotoImageUploadResultPayload payload) {
        if (pendingPlacement == null) {
            return;
        }

        if (!pendingPlacement.imageId().equals(payload.imageId())) {
            return;
        }

        if (!payload.success()) {
            System.err.println("My Photo Paintings: Image upload failed: " + payload.imageId());
            pendingPlacement = null;
            return;
        }

        System.out.println("My Photo Paintings: Image upload successful: " + payload.imageId());
        // Clears the texture loader's missing and retry state for this id before the placement
        // that will show it is sent.
        PhotoTextureLoader.markImageAvailable(payload.imageId());
        sendPlacement();
    }

    private static void sendPlacement() {
        if (pendingPlacement == null) {
            return;
        }

        PendingPlacement placement = pendingPlacement;

        ClientPlayNetworking.send(
                new PlacePhotoPaintingPayload(
                        placement.placementOrigin(),
                        placement.clickedFace().get3DDataValue(),
                        placement.playerDirection().get3DDataValue(),
                        placement.width(),
                        placement.height(),
                        placement.imageId(),
                        placement.cropMode(),
                        placement.imageWidth(),
                        placement.imageHeight()
                )
        );

        // Cleared after sending so that a repeated status or upload reply finds nothing pending
        // and cannot place a second painting.
        pendingPlacement = null;

        // Closes whatever screen is open once the placement has been sent.
        Minecraft.getInstance().gui.setScreen(null);
    }

    private record PendingPlacement(
            String selectedPath,
            String imageId,
            BlockPos placementOrigin,
            Direction clickedFace,
            Direction playerDirection,
            int width,
            int height,
            boolean cropMode,
            int imageWidth,
            int imageHeight
    ) {
    }

    /**
     * Drops any pending placement without notifying the server, so replies that arrive later are
     * ignored.
     */
    public static void resetConnectionState() {
        pendingPlacement = null;
    }
}
