/*
 * Sends a stored image to one player as a series of download chunk packets, all within a single
 * call. The boolean result lets the caller report failure itself.
 */
package de.bramenix;

import java.util.Arrays;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class PhotoImageDownloadServer {
    /**
     * 64 * 1024 * 1024 = 67108864 bytes. This bound also keeps length + chunkSize - 1 below the
     * int limit in the chunk count below.
     */
    private static final int MAX_IMAGE_BYTES = 64 * 1024 * 1024;

    private PhotoImageDownloadServer() {
    }

    public static boolean sendImage(ServerPlayer player, String imageId) {
        if (player == null || imageId == null || imageId.isBlank()) {
            return false;
        }

        byte[] imageBytes = PhotoImageServerStorage.readImageBytes(
                player.level().getServer(),
                imageId
        );

        // Missing, empty and oversized images all return false before any packet is sent, so this
        // method never sends a partial set of chunks.
        if (imageBytes == null || imageBytes.length == 0) {
            System.err.println("My Photo Paintings: Requested server image was not found: " + imageId);
            return false;
        }

        if (imageBytes.length > MAX_IMAGE_BYTES) {
            System.err.println("My Photo Paintings: Requested server image is too large to send: " + imageId);
            return false;
        }

        int chunkSize = PhotoImageDownloadChunkPayload.MAX_CHUNK_SIZE;
        // Ceiling division: 70000 bytes give (70000 + 32767) / 32768 = 3 chunks, covering bytes
        // 0-32767, 32768-65535 and the last 4464 bytes from 65536 to 69999.
        int totalChunks = (imageBytes.length + chunkSize - 1) / chunkSize;

        for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
            int start = chunkIndex * chunkSize;
            int end = Math.min(start + chunkSize, imageBytes.length);
            byte[] chunk = Arrays.copyOfRange(imageBytes, start, end);

            ServerPlayNetworking.send(
                    player,
                    new PhotoImageDownloadChunkPayload(
                            imageId,
                            chunkIndex,
                            totalChunks,
                            chunk
                    )
            );
        }

        System.out.println(
                "My Photo Paintings: Image download sent: "
                        + imageId
                        + " ("
                        + imageBytes.length
                        + " bytes, "
                        + totalChunks
                        + " chunks)"
        );

        return true;
    }
}
