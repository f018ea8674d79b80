/*
 * Keeps a persistent record of which painting entity shows which stored image. Unreferenced images
 * are queued for deletion, while images that existed before tracking began stay protected. The
 * state lives in three static collections guarded by the class lock: initialize loads it;
 * addReference, removeReference and removePending change it; and save writes it to a properties
 * file in the world folder. Changes only set a dirty flag, and save writes nothing unless the
 * state was loaded or created successfully and something changed.
 */
package de.bramenix;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class PhotoImageCleanupTracker {
    private static final String STATE_FILE = "my_photo_paintings/image_references.properties";

    /**
     * Maps entity UUID to image id. Several entities may share one id, so checks for remaining
     * users scan the values.
     */
    private static final Map<UUID, String> ENTITY_IMAGES = new HashMap<>();
    /**
     * Ids with no remaining reference that wait for the file cleanup to delete them.
     */
    private static final Set<String> PENDING_IMAGE_IDS = new HashSet<>();
    /**
     * Ids that are never queued and are never approved for deletion.
     */
    private static final Set<String> LEGACY_PROTECTED_IMAGE_IDS = new HashSet<>();

    /**
     * initialized stays false when loading fails, which blocks save so an unreadable state file is
     * not replaced by an empty one. dirty marks unsaved changes.
     */
    private static boolean initialized = false;
    private static boolean dirty = false;

    private PhotoImageCleanupTracker() {
    }

    public static synchronized void initialize(MinecraftServer server) {
        ENTITY_IMAGES.clear();
        PENDING_IMAGE_IDS.clear();
        LEGACY_PROTECTED_IMAGE_IDS.clear();
        initialized = false;
        dirty = false;

        if (server == null) {
            return;
        }

        Path stateFile = getStateFile(server);

        if (Files.isRegularFile(stateFile)) {
            Properties properties = new Properties();

            try (InputStream inputStream = Files.newInputStream(stateFile)) {
                properties.load(inputStream);
            } catch (IOException exception) {
                System.err.println("My Photo Paintings: Image reference state could not be loaded.");
                exception.printStackTrace();
                return;
            }

            // Each key carries its kind as a prefix. entity.<uuid> maps to an image id, while
            // protected.<id> and pending.<id> are flags that count only when the value is true,
            // ignoring case. Entries with a malformed UUID or image id are skipped.
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);

                if (key.startsWith("entity.")) {
                    String uuidText = key.substring("entity.".length());

                    try {
                        UUID uuid = UUID.fromString(uuidText);

                        if (isValidImageId(value)) {
                            ENTITY_IMAGES.put(uuid, value);
                        }
                    } catch (IllegalArgumentException ignored) {
                        // Ignore invalid UUID entries instead of failing server startup.
                    }
                } else if (key.startsWith("protected.")) {
                    String imageId = key.substring("protected.".length());

                    if ("true".equalsIgnoreCase(value) && isValidImageId(imageId)) {
                        LEGACY_PROTECTED_IMAGE_IDS.add(imageId);
                    }
                } else if (key.startsWith("pending.")) {
                    String imageId = key.substring("pending.".length());

                    if ("true".equalsIgnoreCase(value) && isValidImageId(imageId)) {
                        PENDING_IMAGE_IDS.add(imageId);
                    }
                }
            }

            initialized = true;

            System.out.println("My Photo Paintings: Image reference state loaded: "
                    + ENTITY_IMAGES.size() + " entities, "
                    + LEGACY_PROTECTED_IMAGE_IDS.size() + " protected legacy images.");
        } else {
            // Protect all images that already exist on an old server save.
            // From this point on, only tracked Photo Paintings become cleanup candidates.
            LEGACY_PROTECTED_IMAGE_IDS.addAll(PhotoImageServerStorage.getStoredImageIds(server));
            // The new state is marked dirty and saved at once, so the protected list is on disk
            // before any cleanup can run.
            initialized = true;
            dirty = true;
            save(server);

            System.out.println("My Photo Paintings: Image reference state created with "
                    + LEGACY_PROTECTED_IMAGE_IDS.size() + " protected existing images.");
        }
    }

    public static synchronized void addReference(UUID entityUuid, String imageId) {
        if (entityUuid == null || !isValidImageId(imageId)) {
            return;
        }

        // put returns the entity's previous id. If the id is unchanged, both the state and the
        // dirty flag stay as they were.
        String previousImageId = ENTITY_IMAGES.put(entityUuid, imageId);

        if (imageId.equals(previousImageId)) {
            return;
        }

        // The old id is queued only if it is not protected and no entity still uses it after the
        // put. For example, an entity switching from image A to B queues A unless a second entity
        // also shows A.
        if (previousImageId != null
                && !previousImageId.isBlank()
                && !LEGACY_PROTECTED_IMAGE_IDS.contains(previousImageId)
                && !ENTITY_IMAGES.containsValue(previousImageId)) {
            PENDING_IMAGE_IDS.add(previousImageId);
        }

        // The new id now has a user, so any pending deletion of it is cancelled.
        PENDING_IMAGE_IDS.remove(imageId);
        dirty = true;
    }

    public static synchronized void removeReference(UUID entityUuid) {
        if (entityUuid == null) {
            return;
        }

        String imageId = ENTITY_IMAGES.remove(entityUuid);

        if (imageId == null || imageId.isBlank()) {
            return;
        }

        // As in addReference, the id is queued only when this entity was its last user and it is
        // not protected.
        if (!LEGACY_PROTECTED_IMAGE_IDS.contains(imageId)
                && !ENTITY_IMAGES.containsValue(imageId)) {
            PENDING_IMAGE_IDS.add(imageId);
        }

        dirty = true;
    }

    /**
     * Counts by scanning every entity entry, so the cost grows with the number of tracked
     * entities.
     */
    public static synchronized int getReferenceCount(String imageId) {
        if (!isValidImageId(imageId)) {
            return 0;
        }

        int count = 0;

        for (String registeredImageId : ENTITY_IMAGES.values()) {
            if (imageId.equals(registeredImageId)) {
                count++;
            }
        }

        return count;
    }

    public static synchronized boolean isLegacyProtected(String imageId) {
        return LEGACY_PROTECTED_IMAGE_IDS.contains(imageId);
    }

    /**
     * This is checked again at cleanup time because an id may have gained a reference after it was
     * queued.
     */
    public static synchronized boolean canDeleteImage(String imageId) {
        if (!isValidImageId(imageId)) {
            return false;
        }

        return !LEGACY_PROTECTED_IMAGE_IDS.contains(imageId)
                && !ENTITY_IMAGES.containsValue(imageId);
    }

    /**
     * Returns an immutable copy, so callers can iterate over it while removePending changes the
     * live set.
     */
    public static synchronized Set<String> getPendingImageIds() {
        return Set.copyOf(PENDING_IMAGE_IDS);
    }

    public static synchronized void removePending(String imageId) {
        if (PENDING_IMAGE_IDS.remove(imageId)) {
            dirty = true;
        }
    }

    public static synchronized void save(MinecraftServer server) {
        if (server == null || !initialized || !dirty) {
            return;
        }

        Path stateFile = getStateFile(server);
        // Writes to a .tmp sibling first and then moves it over the real file, so an interrupted
        // write leaves the previous state file intact. If the file system cannot move atomically,
        // a plain replacing move is used instead.
        Path tempFile = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Properties properties = new Properties();

        for (Map.Entry<UUID, String> entry : ENTITY_IMAGES.entrySet()) {
            properties.setProperty("entity." + entry.getKey(), entry.getValue());
        }

        for (String imageId : LEGACY_PROTECTED_IMAGE_IDS) {
            properties.setProperty("protected." + imageId, "true");
        }

        for (String imageId : PENDING_IMAGE_IDS) {
            properties.setProperty("pending." + imageId, "true");
        }

        try {
            Files.createDirectories(stateFile.getParent());

            try (OutputStream outputStream = Files.newOutputStream(tempFile)) {
                properties.store(outputStream, "My Photo Paintings image references");
            }

            try {
                Files.move(
                        tempFile,
                        stateFile,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(tempFile, stateFile, StandardCopyOption.REPLACE_EXISTING);
            }

            // dirty is cleared only after the move succeeds. On any IOException it stays set so
            // the next save tries again, and the temporary file is removed.
            dirty = false;
        } catch (IOException exception) {
            System.err.println("My Photo Paintings: Image reference state could not be saved.");
            exception.printStackTrace();

            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized void reset() {
        ENTITY_IMAGES.clear();
        PENDING_IMAGE_IDS.clear();
        LEGACY_PROTECTED_IMAGE_IDS.clear();
        initialized = false;
        dirty = false;
    }

    private static Path getStateFile(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(STATE_FILE);
    }

    /**
     * Accepts exactly 64 characters drawn from 0-9 and lowercase a-f; uppercase hex, other lengths
     * and null are rejected. The same rule decides what is loaded, tracked and deleted.
     */
    private static boolean isValidImageId(String imageId) {
        if (imageId == null || imageId.length() != 64) {
            return false;
        }

        for (int index = 0; index < imageId.length(); index++) {
            char character = imageId.charAt(index);

            boolean valid = character >= '0' && character <= '9'
                    || character >= 'a' && character <= 'f';

            if (!valid) {
                return false;
            }
        }

        return true;
    }
}
