/*
 * Supplies painting textures on the client by fetching images from the server one at a time,
 * decoding cached files off the client thread and registering at most one texture per
 * processLoadQueue call. getTexture is polled with an image id. It returns null while work is
 * pending, the missing-texture location while the server lacks the image, or the registered
 * identifier once loaded. Download replies arrive through handleDownloadResult and
 * handleDownloadFinished, and failed images are retried after 60 s, then 120 s, then 300 s. Decode
 * results return to the client thread through Minecraft.execute and are discarded if
 * resetConnectionState bumped the connection generation meanwhile.
 */
package de.bramenix.client;

import com.mojang.blaze3d.platform.NativeImage;

import de.bramenix.PhotoImageDownloadResultPayload;
import de.bramenix.RequestPhotoImagePayload;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.Identifier;

public final class PhotoTextureLoader {
    /**
     * Ids whose texture has been registered with the texture manager.
     */
    private static final Set<String> LOADED_IMAGES = new HashSet<>();
    /**
     * Ids for which a request was sent to the server and no result has yet been handled.
     */
    private static final Set<String> REQUESTED_IMAGES = new HashSet<>();
    /**
     * Ids the server reported as unavailable; they get the missing texture until their retry time
     * passes.
     */
    private static final Set<String> MISSING_IMAGES = new HashSet<>();
    /**
     * Missing ids whose retry download has been queued. Membership on a new failure selects a
     * longer delay.
     */
    private static final Set<String> RETRYING_MISSING_IMAGES = new HashSet<>();
    private static final Map<String, Long> MISSING_RETRY_AT = new HashMap<>();
    private static final Map<String, Long> MISSING_RETRY_DELAY = new HashMap<>();

    /**
     * Retry delays are in milliseconds, compared with System.currentTimeMillis.
     */
    private static final long FIRST_MISSING_RETRY_DELAY = 60_000L;
    private static final long SECOND_MISSING_RETRY_DELAY = 120_000L;
    private static final long MAX_MISSING_RETRY_DELAY = 300_000L;

    /**
     * FIFO of ids still to request. The set below mirrors it so duplicates are rejected without
     * scanning the queue.
     */
    private static final Queue<String> DOWNLOAD_REQUEST_QUEUE = new ArrayDeque<>();
    private static final Set<String> QUEUED_DOWNLOAD_IMAGES = new HashSet<>();

    /**
     * At most one download request is in flight; null means the next queued id may be sent.
     */
    private static String activeDownloadImageId = null;
    /**
     * Mirrors LOAD_QUEUE so an id is queued for upload at most once.
     */
    private static final Set<String> QUEUED_IMAGES = new HashSet<>();

    private static final Queue<String> LOAD_QUEUE = new ArrayDeque<>();
    /**
     * Decoded images waiting to become textures. They are closed by resetConnectionState if never
     * uploaded.
     */
    private static final Map<String, NativeImage> PREPARED_IMAGES = new HashMap<>();
    /**
     * Ids whose cache decode is running, so a second decode of the same file is not started.
     */
    private static final Set<String> PREPARING_CACHE_IMAGES = new HashSet<>();
    /**
     * Volatile because async decodes read it. resetConnectionState increments it, and each decode
     * compares it with the value it captured.
     */
    private static volatile long connectionGeneration = 0L;

    private PhotoTextureLoader() {
    }

    /**
     * Copies the image pixel by pixel using getRGB values, and returns null for a null input. The
     * result holds native memory, so whoever receives it must close it or hand it on.
     */
    public static NativeImage prepareNativeImage(String imageId, BufferedImage bufferedImage) {
        if (bufferedImage == null) {
            return null;
        }

        int width = bufferedImage.getWidth();
        int height = bufferedImage.getHeight();

        NativeImage nativeImage = new NativeImage(width, height, false);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = bufferedImage.getRGB(x, y);
                nativeImage.setPixel(x, y, argb);
            }
        }

        return nativeImage;
    }

    public static void queuePreparedImage(String imageId, NativeImage nativeImage) {
        if (imageId == null || imageId.isBlank() || nativeImage == null) {
            return;
        }

        // Stored even when the id is already queued or loaded; the early return below only
        // prevents a duplicate queue entry.
        PREPARED_IMAGES.put(imageId, nativeImage);

        if (LOADED_IMAGES.contains(imageId) || QUEUED_IMAGES.contains(imageId)) {
            return;
        }

        QUEUED_IMAGES.add(imageId);
        LOAD_QUEUE.add(imageId);
    }

    private static void prepareCachedImageAsync(String imageId) {
        // Skips ids already loaded, decoded or queued for upload.
        if (LOADED_IMAGES.contains(imageId) || PREPARED_IMAGES.containsKey(imageId) || QUEUED_IMAGES.contains(imageId)) {
            return;
        }

        if (!PREPARING_CACHE_IMAGES.add(imageId)) {
            return;
        }

        Path imageFile = PhotoImageDownloadClient.getCachedImageFile(imageId);
        // Captured now so a completion arriving after a reset can be recognised as stale.
        long generation = connectionGeneration;

        CompletableFuture
                .supplyAsync(() -> {
                    try (InputStream inputStream = Files.newInputStream(imageFile)) {
                        BufferedImage bufferedImage = ImageIO.read(inputStream);

                        if (bufferedImage == null) {
                            // ImageIO.read returns null when no reader accepts the data. Throwing
                            // makes that case fail the future like a read error.
                            throw new IOException("Unsupported or invalid image data.");
                        }

                        return prepareNativeImage(imageId, bufferedImage);
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                })
                .whenComplete((nativeImage, throwable) -> {
                    // whenComplete may run on a pool thread, so all handling is moved onto the
                    // client thread where the static collections are used.
                    Minecraft.getInstance().execute(() -> {
                        // On a stale result only the native image is freed. PREPARING_CACHE_IMAGES
                        // was already cleared by the reset.
                        if (generation != connectionGeneration) {
                            if (nativeImage != null) {
                                nativeImage.close();
                            }

                            return;
                        }

                        PREPARING_CACHE_IMAGES.remove(imageId);

                        if (throwable != null) {
                            // Deletes the unreadable cache file, so the next getTexture call sees
                            // no cache and queues a fresh download.
                            handleInvalidCachedImage(imageId, imageFile, new Exception(throwable));
                            return;
                        }

                        if (nativeImage != null) {
                            queuePreparedImage(imageId, nativeImage);
                        }
                    });
                });
    }

    public static Identifier getTexture(String imageId) {
        if (imageId == null || imageId.isBlank()) {
            return null;
        }

        // Example: a failure at t=1000 with a 60000 ms delay sets retryAt to 61000. The first call
        // at or after 61000 queues a download and moves the id to the retrying set, but still
        // returns the missing texture for that call.
        if (MISSING_IMAGES.contains(imageId)) {
            Long retryAt = MISSING_RETRY_AT.get(imageId);

            if (retryAt != null && System.currentTimeMillis() >= retryAt) {
                MISSING_IMAGES.remove(imageId);
                MISSING_RETRY_AT.remove(imageId);
                RETRYING_MISSING_IMAGES.add(imageId);

                queueDownloadRequest(imageId);
            }

            return MissingTextureAtlasSprite.getLocation();
        }

        // While a retry download is pending, the missing texture is kept rather than returning
        // null.
        if (RETRYING_MISSING_IMAGES.contains(imageId)) {
            return MissingTextureAtlasSprite.getLocation();
        }

        Identifier textureId = Identifier.fromNamespaceAndPath(
                "my_photo_paintings",
                "photos/" + imageId
        );

        if (LOADED_IMAGES.contains(imageId)) {
            return textureId;
        }

        // With no cached file a download is queued; null tells the caller the texture is not ready
        // yet.
        if (!PhotoImageDownloadClient.hasCachedImage(imageId)) {
            queueDownloadRequest(imageId);
            return null;
        }

        // A cached file is not decoded while its id is still requested or actively downloading;
        // decoding waits until that state is cleared.
        if (REQUESTED_IMAGES.contains(imageId) || imageId.equals(activeDownloadImageId)) {
            return null;
        }

        // Returns null until the decode and the later upload finish; after that the LOADED_IMAGES
        // check above returns the identifier.
        prepareCachedImageAsync(imageId);
        return null;
    }

    private static void queueDownloadRequest(String imageId) {
        if (imageId == null || imageId.isBlank()) {
            return;
        }

        // Each check rejects an id already known missing, in flight, awaiting a result or queued,
        // so each image has at most one pending request.
        if (MISSING_IMAGES.contains(imageId)) {
            return;
        }

        if (imageId.equals(activeDownloadImageId)) {
            return;
        }

        if (REQUESTED_IMAGES.contains(imageId)) {
            return;
        }

        if (QUEUED_DOWNLOAD_IMAGES.contains(imageId)) {
            return;
        }

        QUEUED_DOWNLOAD_IMAGES.add(imageId);
        DOWNLOAD_REQUEST_QUEUE.add(imageId);
    }

    private static void processDownloadRequestQueue() {
        // The next request waits until handleDownloadResult or handleDownloadFinished clears the
        // active id.
        if (activeDownloadImageId != null) {
            return;
        }

        while (true) {
            String imageId = DOWNLOAD_REQUEST_QUEUE.poll();

            if (imageId == null) {
                return;
            }

            QUEUED_DOWNLOAD_IMAGES.remove(imageId);

            // Entries resolved while waiting in the queue (loaded, marked missing or now cached)
            // are discarded and the loop moves on to the next id.
            if (LOADED_IMAGES.contains(imageId)) {
                continue;
            }

            if (MISSING_IMAGES.contains(imageId)) {
                continue;
            }

            if (PhotoImageDownloadClient.hasCachedImage(imageId)) {
                continue;
            }

            // Only the first id still needing a download is sent per call; the method returns
            // straight after.
            activeDownloadImageId = imageId;
            REQUESTED_IMAGES.add(imageId);

            ClientPlayNetworking.send(new RequestPhotoImagePayload(imageId));

            System.out.println("My Photo Paintings: Requesting image from server: " + imageId);
            return;
        }
    }

    public static void processLoadQueue() {
        // Download requests are advanced first. After that, at most one prepared image is
        // registered per call, which spreads texture uploads over repeated calls.
        processDownloadRequestQueue();

        String imageId = LOAD_QUEUE.poll();

        if (imageId == null) {
            return;
        }

        QUEUED_IMAGES.remove(imageId);

        if (LOADED_IMAGES.contains(imageId)) {
            return;
        }

        if (MISSING_IMAGES.contains(imageId)) {
            return;
        }

        // Entries whose cache file is no longer present are dropped here without being registered.
        if (!PhotoImageDownloadClient.hasCachedImage(imageId)) {
            return;
        }

        loadTextureFromCache(imageId);
    }

    private static void loadTextureFromCache(String imageId) {
        // Removed from the map before use, so resetConnectionState will not close an image that
        // has been handed to a texture. Nothing happens when no prepared image exists.
        NativeImage preparedNativeImage = PREPARED_IMAGES.remove(imageId);

        if (preparedNativeImage != null) {
            Minecraft minecraft = Minecraft.getInstance();

            Identifier textureId = Identifier.fromNamespaceAndPath(
                    "my_photo_paintings",
                    "photos/" + imageId
            );

            DynamicTexture dynamicTexture = new DynamicTexture(
                    () -> "My Photo Paintings: " + imageId,
                    preparedNativeImage
            );

            dynamicTexture.upload();
            minecraft.getTextureManager().register(textureId, dynamicTexture);

            // Registration also clears every request, missing and retry entry, so getTexture
            // returns the identifier from now on.
            LOADED_IMAGES.add(imageId);
            REQUESTED_IMAGES.remove(imageId);
            RETRYING_MISSING_IMAGES.remove(imageId);
            MISSING_IMAGES.remove(imageId);
            MISSING_RETRY_AT.remove(imageId);
            MISSING_RETRY_DELAY.remove(imageId);

            System.out.println("My Photo Paintings: Texture loaded from prepared image: " + imageId);
            return;
        }

    }

    private static void handleInvalidCachedImage(
            String imageId,
            Path imageFile,
            Exception cause
    ) {
        System.err.println("My Photo Paintings: Cached image could not be loaded: " + imageId);
        cause.printStackTrace();

        try {
            Files.deleteIfExists(imageFile);
        } catch (IOException deleteException) {
            System.err.println("My Photo Paintings: Invalid cached image could not be deleted.");
            deleteException.printStackTrace();
        }

        // Clearing the request lets a later getTexture call queue a new download for the deleted
        // file.
        REQUESTED_IMAGES.remove(imageId);
    }

    /**
     * Ends the in-flight request for this id without touching the missing or retry state, which
     * only handleDownloadResult sets.
     */
    public static void handleDownloadFinished(String imageId) {
        if (imageId == null || imageId.isBlank()) {
            return;
        }

        REQUESTED_IMAGES.remove(imageId);

        if (imageId.equals(activeDownloadImageId)) {
            activeDownloadImageId = null;
        }
    }

    public static void handleDownloadResult(PhotoImageDownloadResultPayload payload) {
        if (payload == null || payload.imageId() == null || payload.imageId().isBlank()) {
            return;
        }

        String imageId = payload.imageId();

        REQUESTED_IMAGES.remove(imageId);

        if (imageId.equals(activeDownloadImageId)) {
            activeDownloadImageId = null;
        }

        // Backoff example: a first failure gives 60000 ms. If the retry fails, the previous 60000
        // is below 120000, so 120000 is used. After that, 300000 is used for every further
        // failure.
        if (!payload.success()) {
            MISSING_IMAGES.add(imageId);

            long retryDelay;

            if (RETRYING_MISSING_IMAGES.remove(imageId)) {
                long previousDelay = MISSING_RETRY_DELAY.getOrDefault(
                        imageId,
                        FIRST_MISSING_RETRY_DELAY
                );

                if (previousDelay < SECOND_MISSING_RETRY_DELAY) {
                    retryDelay = SECOND_MISSING_RETRY_DELAY;
                } else {
                    retryDelay = MAX_MISSING_RETRY_DELAY;
                }
            } else {
                retryDelay = FIRST_MISSING_RETRY_DELAY;
            }

            MISSING_RETRY_DELAY.put(imageId, retryDelay);
            MISSING_RETRY_AT.put(imageId, System.currentTimeMillis() + retryDelay);

            // Any pending upload of this id is cancelled while it counts as missing.
            LOAD_QUEUE.remove(imageId);
            QUEUED_IMAGES.remove(imageId);

            System.err.println("My Photo Paintings: Image is not available on server: " + imageId);
        }
    }

    public static void resetConnectionState() {
        // Incremented first so decodes still running discard their results when they complete.
        connectionGeneration++;

        Minecraft minecraft = Minecraft.getInstance();

        for (String imageId : LOADED_IMAGES) {
            Identifier textureId = Identifier.fromNamespaceAndPath(
                    "my_photo_paintings",
                    "photos/" + imageId
            );

            // Releases every texture registered here, since the identifiers are rebuilt from each
            // loaded id.
            minecraft.getTextureManager().release(textureId);
        }

        LOADED_IMAGES.clear();

        // Prepared images never handed to a texture are still owned here and must be closed.
        for (NativeImage nativeImage : PREPARED_IMAGES.values()) {
            nativeImage.close();
        }

        PREPARED_IMAGES.clear();
        PREPARING_CACHE_IMAGES.clear();
        REQUESTED_IMAGES.clear();
        MISSING_IMAGES.clear();
        RETRYING_MISSING_IMAGES.clear();
        MISSING_RETRY_AT.clear();
        MISSING_RETRY_DELAY.clear();

        DOWNLOAD_REQUEST_QUEUE.clear();
        QUEUED_DOWNLOAD_IMAGES.clear();
        activeDownloadImageId = null;

        LOAD_QUEUE.clear();
        QUEUED_IMAGES.clear();

        System.out.println("My Photo Paintings: Texture network state cleared.");
    }

    /**
     * Clears missing, request and retry state and drops any queued download for the id. It loads
     * nothing; the next getTexture call decides from the cache.
     */
    public static void markImageAvailable(String imageId) {
        if (imageId == null || imageId.isBlank()) {
            return;
        }

        MISSING_IMAGES.remove(imageId);
        REQUESTED_IMAGES.remove(imageId);
        RETRYING_MISSING_IMAGES.remove(imageId);
        MISSING_RETRY_AT.remove(imageId);
        MISSING_RETRY_DELAY.remove(imageId);
        DOWNLOAD_REQUEST_QUEUE.remove(imageId);
        QUEUED_DOWNLOAD_IMAGES.remove(imageId);

        System.out.println("My Photo Paintings: Image marked as available: " + imageId);
    }
}
