/*
 * Collects the chunks of an image sent by the server into one session per image ID, accepting only
 * strictly ordered chunks with a consistent total and dropping the session on any mismatch. When
 * the last chunk arrives, a worker thread decodes the bytes, checks the size limits and the
 * content hash, writes the raw bytes to a cache folder and prepares a texture image. The result is
 * then handed back to the game thread for the texture loader. A connection generation counter,
 * raised on reset, lets late background work see that it belongs to an old connection and discard
 * its result.
 */
package de.bramenix.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.bramenix.PhotoImageDownloadChunkPayload;
import de.bramenix.PhotoImageHash;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

/**
 * Client-side receiver for chunked photo image downloads.
 *
 * Downloaded image data is verified, decoded and only then written to the local cache folder.
 */
public final class PhotoImageDownloadClient {
    /**
     * Upper bound of 64 MiB on the assembled bytes of one download, checked before each chunk is
     * appended.
     */
    private static final int MAX_IMAGE_BYTES = 64 * 1024 * 1024;
    /**
     * A total chunk count outside 1 to 2048 rejects the chunk and cancels its session.
     */
    private static final int MAX_CHUNKS = 2048;
    private static final int MAX_IMAGE_DIMENSION = 8192;
    /**
     * Limits the pixel count independently of the side limit. For example, 8192 by 8192 passes the
     * side check, but its 67,108,864 pixels exceed 40,000,000, so the image is rejected.
     */
    private static final long MAX_IMAGE_PIXELS = 40_000_000L;

    /**
     * In-progress sessions keyed by image ID. An entry is created at chunk 0 and removed on
     * completion, on cancel or on reset.
     */
    private static final Map<String, DownloadSession> DOWNLOADS = new HashMap<>();
    /**
     * Serializes cache writes with the generation bump and folder clearing in
     * resetConnectionState, so a write cannot land after the cache was cleared for a new
     * connection.
     */
    private static final Object CACHE_LOCK = new Object();
    /**
     * Volatile so that worker threads read the latest value. It is captured when a download
     * completes and compared again at each later stage.
     */
    private static volatile long connectionGeneration = 0L;

    private PhotoImageDownloadClient() {
    }

    /**
     * Receives one download chunk.
     *
     * When the last chunk arrives, the image is decoded, verified and cached on a background thread.
     * After that, the prepared image is queued on the main thread and the texture is uploaded
     * the next time a client tick is processed.
     */
    public static boolean receiveChunk(PhotoImageDownloadChunkPayload payload) {
        if (payload == null) {
            return false;
        }

        String imageId = payload.imageId();
        int chunkIndex = payload.chunkIndex();
        int totalChunks = payload.totalChunks();
        byte[] data = payload.data();

        // Any malformed chunk cancels the whole session for that ID. cancelDownload ignores a null
        // ID.
        if (!isValidImageId(imageId) || data == null || data.length == 0 || data.length > PhotoImageDownloadChunkPayload.MAX_CHUNK_SIZE
                || totalChunks < 1 || totalChunks > MAX_CHUNKS
                || chunkIndex < 0 || chunkIndex >= totalChunks) {
            cancelDownload(imageId);
            return false;
        }

        DownloadSession session = DOWNLOADS.get(imageId);

        if (session == null) {
            // A session can only start at chunk 0. A stray later chunk with no session is ignored
            // without cancelling anything.
            if (chunkIndex != 0) {
                return false;
            }

            session = new DownloadSession(totalChunks);
            DOWNLOADS.put(imageId, session);
        }

        // Every chunk must repeat the total announced by chunk 0.
        if (session.totalChunks != totalChunks) {
            cancelDownload(imageId);
            return false;
        }

        // Chunks must arrive in exact order, so a duplicate or skipped index drops the session and
        // the transfer has to start again from chunk 0.
        if (chunkIndex != session.nextChunkIndex) {
            cancelDownload(imageId);
            return false;
        }

        // The long cast keeps the sum from overflowing int before it is compared with the limit.
        if ((long) session.data.size() + data.length > MAX_IMAGE_BYTES) {
            cancelDownload(imageId);
            return false;
        }

        session.data.writeBytes(data);
        session.nextChunkIndex++;

        if (session.nextChunkIndex < session.totalChunks) {
            return true;
        }

        // The session is removed before the background work starts, so a new chunk 0 for the same
        // ID opens a fresh session.
        DOWNLOADS.remove(imageId);

        byte[] imageBytes = session.data.toByteArray();
        long generation = connectionGeneration;

        CompletableFuture
                .supplyAsync(() -> {
                    BufferedImage image = finishDownload(imageId, imageBytes, generation);

                    if (image == null) {
                        return null;
                    }

                    NativeImage nativeImage = PhotoTextureLoader.prepareNativeImage(imageId, image);

                    // A reset may have happened while the image was being prepared. The native
                    // image is then closed here, because it is never passed on.
                    if (generation != connectionGeneration) {
                        if (nativeImage != null) {
                            nativeImage.close();
                        }

                        return null;
                    }

                    return nativeImage;
                })
                .whenComplete((nativeImage, throwable) -> Minecraft.getInstance().execute(() -> {
                    // Checked again because a reset can occur between the worker finishing and
                    // this task running.
                    if (generation != connectionGeneration) {
                        if (nativeImage != null) {
                            nativeImage.close();
                        }

                        return;
                    }

                    // When an exception occurred, nativeImage is null, so only the log is written.
                    if (throwable != null) {
                        System.err.println("My Photo Paintings: Background image processing failed: " + imageId);
                        throwable.printStackTrace();
                    }

                    if (nativeImage != null) {
                        PhotoTextureLoader.queuePreparedImage(imageId, nativeImage);
                    }

                    // Called for every outcome that is not stale, including failures, so the
                    // loader learns the download ended even when no image was queued.
                    PhotoTextureLoader.handleDownloadFinished(imageId);
                }));

        return true;
    }

    /**
     * Verifies, decodes and stores a completed download on a worker thread.
     */
    private static BufferedImage finishDownload(String imageId, byte[] imageBytes, long generation) {
        BufferedImage image;

        try (ByteArrayInputStream input = new ByteArrayInputStream(imageBytes)) {
            // ImageIO.read returns null rather than throwing when no reader recognises the data.
            // That case is handled separately below.
            image = ImageIO.read(input);
        } catch (IOException e) {
            System.err.println("My Photo Paintings: Downloaded image could not be decoded.");
            e.printStackTrace();
            return null;
        }

        if (image == null) {
            System.err.println("My Photo Paintings: Downloaded data is not a valid image.");
            return null;
        }

        int width = image.getWidth();
        int height = image.getHeight();

        // Multiplying as long avoids int overflow for sides up to 8192.
        if (width < 1 || height < 1 || width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION
                || (long) width * height > MAX_IMAGE_PIXELS) {
            System.err.println("My Photo Paintings: Downloaded image dimensions are too large.");
            return null;
        }

        // The hash recomputed from the decoded pixels must equal the requested ID, so data whose
        // content does not match the ID is never cached.
        String calculatedImageId = PhotoImageHash.create(image);

        if (!calculatedImageId.equals(imageId)) {
            System.err.println("My Photo Paintings: Downloaded image ID does not match image content.");
            return null;
        }

        synchronized (CACHE_LOCK) {
            // Checked under the lock so that a reset either finishes before this write or waits
            // until it is done.
            if (generation != connectionGeneration) {
                return null;
            }

            Path cacheFolder = getCacheFolder();
            Path cacheFile = cacheFolder.resolve(imageId + ".png");

            try {
                Files.createDirectories(cacheFolder);
                // The received bytes are written unchanged under the name "<id>.png".
                Files.write(cacheFile, imageBytes);

                if (!Files.exists(cacheFile)
                        || !Files.isRegularFile(cacheFile)
                        || Files.size(cacheFile) <= 0L) {
                    System.err.println("My Photo Paintings: Downloaded image was not cached correctly.");
                    return null;
                }
            } catch (IOException e) {
                System.err.println("My Photo Paintings: Error while caching downloaded image.");
                e.printStackTrace();
                return null;
            }
        }

        System.out.println("My Photo Paintings: Image download completed: " + imageId);

        return image;
    }

    /**
     * Temporary download buffer for one chunked image transfer.
     */
    private static final class DownloadSession {
        /**
         * Fixed by chunk 0 and compared against every later chunk.
         */
        private final int totalChunks;
        /**
         * The only index the next chunk may carry.
         */
        private int nextChunkIndex = 0;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        private DownloadSession(int totalChunks) {
            this.totalChunks = totalChunks;
        }
    }

    /**
     * Returns whether this exact image already exists in the local client cache.
     */
    public static boolean hasCachedImage(String imageId) {
        // Unlike getCachedImageFile, an invalid ID yields false instead of an exception.
        if (!isValidImageId(imageId)) {
            return false;
        }

        Path cacheFile = getCachedImageFile(imageId);

        try {
            return Files.exists(cacheFile)
                    && Files.isRegularFile(cacheFile)
                    && Files.size(cacheFile) > 0L;
        } catch (IOException e) {
            // An I/O error while checking is reported as not cached.
            return false;
        }
    }

    /**
     * Returns the local cache file for the given image ID.
     */
    public static Path getCachedImageFile(String imageId) {
        // Restricting the ID to 64 lowercase hex characters means the resolved name cannot contain
        // separators or "..", so it stays inside the cache folder.
        if (!isValidImageId(imageId)) {
            throw new IllegalArgumentException("Invalid photo image ID.");
        }

        return getCacheFolder().resolve(imageId + ".png");
    }

    /**
     * Clientside folder used for downloaded server images.
     */
    private static Path getCacheFolder() {
        // The cache lives under the game directory at my_photo_paintings/cache/images.
        return Minecraft.getInstance()
                .gameDirectory
                .toPath()
                .resolve("my_photo_paintings")
                .resolve("cache")
                .resolve("images");
    }

    /**
     * Removes an unfinished chunked download.
     */
    public static void cancelDownload(String imageId) {
        if (imageId == null) {
            return;
        }

        DOWNLOADS.remove(imageId);
    }

    private static boolean isValidImageId(String imageId) {
        // Exactly 64 characters of 0-9 or a-f. Uppercase hex is rejected.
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

    /**
     * Clears all transient client state that belongs to the previous server connection.
     */
    public static void resetConnectionState() {
        synchronized (CACHE_LOCK) {
            // The generation is raised first, so any in-flight work that checks afterwards
            // discards its result.
            connectionGeneration++;
            DOWNLOADS.clear();
            clearImageCache();
        }

        System.out.println("My Photo Paintings: Pending image downloads and client image cache cleared.");
    }

    /**
     * Removes the clientside image cache for the disconnected server scope.
     */
    private static void clearImageCache() {
        Path cacheFolder = getCacheFolder();

        if (!Files.exists(cacheFolder)) {
            return;
        }

        // Only direct entries are deleted. If one cannot be removed, for example a non-empty
        // subfolder, the loop stops and the folder itself is kept.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(cacheFolder)) {
            for (Path entry : entries) {
                Files.deleteIfExists(entry);
            }
        } catch (IOException e) {
            System.err.println("My Photo Paintings: Client image cache could not be cleared.");
            e.printStackTrace();
            return;
        }

        try {
            // The folder is removed only after all its entries were deleted without error.
            Files.deleteIfExists(cacheFolder);
        } catch (IOException e) {
            System.err.println("My Photo Paintings: Client image cache folder could not be deleted.");
            e.printStackTrace();
        }
    }
}
