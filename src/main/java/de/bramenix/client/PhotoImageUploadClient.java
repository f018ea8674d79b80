/*
 * Reads a whole local file into memory, rejects it if it is empty or larger than 64 MiB, and sends
 * it as consecutive chunk payloads that carry the image ID, the chunk index and the total count.
 * It returns true once every chunk has been passed to the network layer, without waiting for any
 * reply. Any read or send exception is logged and yields false.
 */
package de.bramenix.client;

import de.bramenix.PhotoImageUploadChunkPayload;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Client-side uploader for local gallery images.
 */
public final class PhotoImageUploadClient {
    /**
     * The same 64 MiB limit the download side applies to assembled images.
     */
    private static final int MAX_IMAGE_BYTES = 64 * 1024 * 1024;

    private PhotoImageUploadClient() {
    }

    /**
     * Reads the selected gallery file and sends it to the server in small chunks.
     */
    public static boolean upload(String selectedPath, String imageId) {
        // Only null or blank values are rejected here. The ID's format is not checked.
        if (selectedPath == null || selectedPath.isBlank() || imageId == null || imageId.isBlank()) {
            return false;
        }

        try {
            byte[] imageBytes = Files.readAllBytes(Path.of(selectedPath));

            if (imageBytes.length == 0) {
                System.err.println("My Photo Paintings: Source image file is empty.");
                return false;
            }

            if (imageBytes.length > MAX_IMAGE_BYTES) {
                System.err.println("My Photo Paintings: Source image exceeds the maximum upload size of 64 MiB.");
                return false;
            }

            int chunkSize = PhotoImageUploadChunkPayload.MAX_CHUNK_SIZE;
            // Ceiling division, so a partial last chunk still counts. For example, with a chunk
            // size of 1,000, 2,500 bytes give (2500 + 999) / 1000 = 3 chunks. The 64 MiB limit
            // keeps the sum from overflowing int.
            int totalChunks = (imageBytes.length + chunkSize - 1) / chunkSize;

            System.out.println(
                    "My Photo Paintings: Starting image upload: "
                            + imageId
                            + " ("
                            + imageBytes.length
                            + " bytes, "
                            + totalChunks
                            + " chunks)"
            );

            // Chunks are sent in ascending index order starting at 0.
            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                int start = chunkIndex * chunkSize;
                // Trims the last chunk, which may be shorter than chunkSize.
                int end = Math.min(start + chunkSize, imageBytes.length);

                byte[] chunk = Arrays.copyOfRange(imageBytes, start, end);

                ClientPlayNetworking.send(new PhotoImageUploadChunkPayload(
                        imageId,
                        chunkIndex,
                        totalChunks,
                        chunk
                ));
            }

            return true;
        } catch (Exception e) {
            System.err.println("My Photo Paintings: Source image could not be read for upload.");
            e.printStackTrace();
            return false;
        }
    }
}
