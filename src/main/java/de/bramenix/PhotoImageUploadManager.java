/*
 * Rebuilds an image that a player sends in ordered chunks, then checks it and stores it on the
 * server. receiveChunk validates each chunk and keeps one UploadSession per player UUID in a
 * shared static map. It appends the bytes in strict index order, and on the last chunk it removes
 * the session and passes the joined bytes to finishUpload. finishUpload reads the image header
 * through ImageIO to check its size, decodes the image, then saves the uploaded bytes through
 * PhotoImageServerStorage. cleanupExpiredUploads drops sessions that have been idle too long, and
 * cancelUpload discards one player's session.
 */
package de.bramenix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.server.level.ServerPlayer;

public final class PhotoImageUploadManager
{
    private static final int MAX_IMAGE_BYTES =
            64 * 1024 * 1024;

    /**
     * Ceiling division gives the fewest chunks of MAX_CHUNK_SIZE that can hold MAX_IMAGE_BYTES, so
     * a larger declared count could never fit the byte cap; with a limit of 10 and a chunk size of
     * 4, (10 + 3) / 4 = 3.
     */
    private static final int MAX_CHUNKS =
            (MAX_IMAGE_BYTES + PhotoImageUploadChunkPayload.MAX_CHUNK_SIZE - 1)
                    / PhotoImageUploadChunkPayload.MAX_CHUNK_SIZE;

    private static final int MAX_IMAGE_DIMENSION =
            8192;

    private static final long MAX_IMAGE_PIXELS =
            40_000_000L;

    /**
     * Sixty seconds in nanoseconds, compared against differences of System.nanoTime readings.
     */
    private static final long UPLOAD_TIMEOUT_NANOS =
            60_000_000_000L;

    /**
     * Keyed by player UUID, so each player has at most one upload in progress at a time.
     */
    private static final Map<UUID, UploadSession> UPLOADS =
            new HashMap<>();

    private PhotoImageUploadManager()
    {
    }

    /**
     * Returns true when a chunk is accepted and more are expected, or when the final chunk
     * completes and the image is saved. Any malformed chunk returns false and also discards the
     * player's current session.
     */
    public static boolean receiveChunk(
            ServerPlayer player,
            PhotoImageUploadChunkPayload payload
    )
    {
        if (player == null || payload == null)
        {
            return false;
        }

        String imageId = payload.imageId();
        int chunkIndex = payload.chunkIndex();
        int totalChunks = payload.totalChunks();
        byte[] data = payload.data();

        if (!isValidImageId(imageId))
        {
            cancelUpload(player.getUUID());
            return false;
        }

        if (data == null || data.length == 0)
        {
            cancelUpload(player.getUUID());
            return false;
        }

        if (data.length > PhotoImageUploadChunkPayload.MAX_CHUNK_SIZE)
        {
            cancelUpload(player.getUUID());
            return false;
        }

        if (totalChunks < 1 || totalChunks > MAX_CHUNKS)
        {
            cancelUpload(player.getUUID());
            return false;
        }

        if (chunkIndex < 0 || chunkIndex >= totalChunks)
        {
            cancelUpload(player.getUUID());
            return false;
        }

        UUID playerId = player.getUUID();
        UploadSession session = UPLOADS.get(playerId);

        if (session == null)
        {
            // Only chunk 0 may open a session; a later chunk with no session is rejected with no
            // state change, because there is nothing to cancel.
            if (chunkIndex != 0)
            {
                return false;
            }

            session = new UploadSession(imageId, totalChunks);
            UPLOADS.put(playerId, session);
        }

        // A chunk whose id or total differs from the open session ends that upload instead of
        // starting a new one, so the player must resend from chunk 0.
        if (!session.imageId.equals(imageId) || session.totalChunks != totalChunks)
        {
            cancelUpload(playerId);
            return false;
        }

        // Chunks must arrive in order with no gaps or repeats; for example, chunk 2 arriving twice
        // cancels the upload on its second copy.
        if (chunkIndex != session.nextChunkIndex)
        {
            cancelUpload(playerId);
            return false;
        }

        // The long cast keeps the sum from overflowing int before it is compared with the cap.
        if ((long) session.data.size() + data.length > MAX_IMAGE_BYTES)
        {
            cancelUpload(playerId);
            return false;
        }

        // Only accepted chunks refresh the timestamp, so a session fed nothing but rejected chunks
        // still expires.
        session.lastActivityNanos = System.nanoTime();
        session.data.writeBytes(data);
        session.nextChunkIndex++;

        if (session.nextChunkIndex < session.totalChunks)
        {
            return true;
        }

        // The session is removed before finishing, so a failed decode or save leaves no state
        // behind, and a retry starts from chunk 0.
        UPLOADS.remove(playerId);
        return finishUpload(player, imageId, session.data.toByteArray());
    }

    /**
     * Every failure is logged and reported as false; IOException from decoding is caught here and
     * not rethrown.
     */
    private static boolean finishUpload(ServerPlayer player, String imageId, byte[] imageBytes)
    {
        if (imageBytes == null || imageBytes.length == 0 || imageBytes.length > MAX_IMAGE_BYTES)
        {
            return false;
        }

        try (ImageInputStream inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(imageBytes)))
        {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(inputStream);

            if (!readers.hasNext())
            {
                System.err.println("My Photo Paintings: Uploaded data is not a valid image.");
                return false;
            }

            ImageReader reader = readers.next();

            try
            {
                // The stream is marked seek-forward-only and metadata is ignored, which is enough
                // for reading image 0.
                reader.setInput(inputStream, true, true);

                // The size comes from the image header, so it is checked before any pixels are allocated.
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                long pixels = (long) width * height;

                if (width < 1
                        || height < 1
                        || width > MAX_IMAGE_DIMENSION
                        || height > MAX_IMAGE_DIMENSION
                        || pixels > MAX_IMAGE_PIXELS)
                {
                    System.err.println("My Photo Paintings: Uploaded image dimensions are too large.");
                    return false;
                }

                // The decoded image is discarded; the full read only confirms that the pixel data
                // can be decoded. What gets saved is the uploaded bytes, not a re-encoding.
                reader.read(0);
            }
            finally
            {
                reader.dispose();
            }
        }
        catch (IOException exception)
        {
            System.err.println("My Photo Paintings: Uploaded image could not be decoded.");
            exception.printStackTrace();
            return false;
        }

        // Checked after decoding and before saving, because storage needs the server instance.
        if (player.level().getServer() == null)
        {
            System.err.println("My Photo Paintings: Server is unavailable while saving uploaded image.");
            return false;
        }

        boolean saved = PhotoImageServerStorage.saveImageBytes(
                player.level().getServer(),
                imageBytes,
                imageId
        );

        if (!saved)
        {
            System.err.println("My Photo Paintings: Uploaded image could not be saved: " + imageId);
            return false;
        }

        System.out.println("My Photo Paintings: Image upload completed: " + imageId);
        return true;
    }

    public static void cancelUpload(UUID playerId)
    {
        if (playerId == null)
        {
            return;
        }

        UPLOADS.remove(playerId);
    }

    /**
     * Meant to be called again and again; entries are removed through the iterator so the map is
     * not changed during iteration by any other path.
     */
    public static void cleanupExpiredUploads()
    {
        if (UPLOADS.isEmpty())
        {
            return;
        }

        long now = System.nanoTime();

        Iterator<Map.Entry<UUID, UploadSession>> iterator =
                UPLOADS.entrySet().iterator();

        while (iterator.hasNext())
        {
            Map.Entry<UUID, UploadSession> entry =
                    iterator.next();

            UploadSession session = entry.getValue();

            // Comparing a difference of nanoTime values, rather than the raw readings, keeps the
            // test correct even if the counter wraps.
            if (now - session.lastActivityNanos <= UPLOAD_TIMEOUT_NANOS)
            {
                continue;
            }

            System.err.println(
                    "My Photo Paintings: Cancelled timed-out image upload for player "
                            + entry.getKey()
                            + ": "
                            + session.imageId
            );

            iterator.remove();
        }
    }

    /**
     * Accepts exactly 64 characters from 0 to 9 and a to f; uppercase hex letters are rejected.
     */
    private static boolean isValidImageId(String imageId)
    {
        if (imageId == null || imageId.length() != 64)
        {
            return false;
        }

        for (int index = 0; index < imageId.length(); index++)
        {
            char character = imageId.charAt(index);

            boolean digit = character >= '0' && character <= '9';
            boolean lowercaseHex = character >= 'a' && character <= 'f';

            if (!digit && !lowercaseHex)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Per-player state for one upload: the expected id and chunk count, the bytes so far, the next
     * index, and the time of the last accepted chunk.
     */
    private static final class UploadSession
    {
        private final String imageId;
        private final int totalChunks;
        private final ByteArrayOutputStream data;

        private int nextChunkIndex;
        private long lastActivityNanos;

        private UploadSession(String imageId, int totalChunks)
        {
            this.nextChunkIndex = 0;
            this.imageId = imageId;
            this.totalChunks = totalChunks;
            this.data = new ByteArrayOutputStream();
            this.lastActivityNanos = System.nanoTime();
        }
    }
}
