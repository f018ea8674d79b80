/*
 * Deletes the image files of ids that the reference tracker has queued as pending; the world save
 * hook runs it before the tracker writes its state.
 */
package de.bramenix;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class PhotoImageCleanup {
    private PhotoImageCleanup() {
    }

    public static void runCleanup(MinecraftServer server) {
        if (server == null) {
            return;
        }

        // Iterates over a copy of the pending set, so calling removePending inside the loop does
        // not disturb the iteration.
        for (String imageId : PhotoImageCleanupTracker.getPendingImageIds()) {
            // An id that is referenced again or is legacy protected leaves the pending set with
            // its files untouched. canDeleteImage also rejects any id that is not 64 lowercase hex
            // characters, so only such ids are ever turned into a file name.
            if (!PhotoImageCleanupTracker.canDeleteImage(imageId)) {
                PhotoImageCleanupTracker.removePending(imageId);
                continue;
            }

            Path imageFolder = server.getWorldPath(LevelResource.ROOT)
                    .resolve("my_photo_paintings")
                    .resolve("images")
                    .normalize();

            Path pngFile = imageFolder.resolve(imageId + ".png");
            Path jpgFile = imageFolder.resolve(imageId + ".jpg");

            // The .png and .jpg variants are tried independently. The id leaves the pending set
            // only if neither deletion threw, so a failed delete is retried at the next save, and
            // an id whose files are already gone still counts as done.
            boolean cleanupSuccessful = true;
            boolean fileDeleted = false;

            try {
                if (Files.deleteIfExists(pngFile)) {
                    fileDeleted = true;
                    System.out.println("My Photo Paintings: Deleted unused server image: "
                            + pngFile.getFileName());
                }
            } catch (IOException exception) {
                cleanupSuccessful = false;
                System.err.println("My Photo Paintings: Server image could not be deleted: " + pngFile);
                exception.printStackTrace();
            }

            try {
                if (Files.deleteIfExists(jpgFile)) {
                    fileDeleted = true;
                    System.out.println("My Photo Paintings: Deleted unused server image: "
                            + jpgFile.getFileName());
                }
            } catch (IOException exception) {
                cleanupSuccessful = false;
                System.err.println("My Photo Paintings: Server image could not be deleted: " + jpgFile);
                exception.printStackTrace();
            }

            if (cleanupSuccessful) {
                if (!fileDeleted) {
                    System.out.println("My Photo Paintings: Unused server image was already absent: "
                            + imageId);
                }

                PhotoImageCleanupTracker.removePending(imageId);
            }
        }
    }
}
