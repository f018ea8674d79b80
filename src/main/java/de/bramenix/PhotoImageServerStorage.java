/*
 * Keeps uploaded photo images as files in a per-world folder, one file per 64-character lowercase
 * hex ID, named with a .png or .jpg extension. The two save methods accept an image only when its
 * ID equals the value PhotoImageHash.create computes from the decoded image. The lookup methods
 * find files by ID and always check .png before .jpg. Each public method rejects a null server or
 * an invalid ID by returning false, null or an empty set rather than throwing. saveImageBytes
 * writes through a temporary file and then deletes any file of the other extension, so that only
 * one format remains per ID.
 */
package de.bramenix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class PhotoImageServerStorage
{
    /**
     * The path is resolved against the world root. The folder holds "<id>.png" and "<id>.jpg"
     * files, plus "<id>.<ext>.tmp" files while saveImageBytes is running.
     */
    private static final String IMAGE_FOLDER =
            "my_photo_paintings/images";

    private PhotoImageServerStorage()
    {
    }

    /**
     * Returns true if a PNG or JPG file exists for the ID, checking PNG first. An invalid ID
     * returns false before any path is built, so only hex characters ever reach resolve().
     */
    public static boolean hasImage(MinecraftServer server, String imageId)
    {
        if (server == null || !isValidImageId(imageId))
        {
            return false;
        }

        Path imageFolder = getImageFolder(server);

        Path pngPath = imageFolder.resolve(imageId + ".png");

        if (Files.isRegularFile(pngPath))
        {
            return true;
        }

        Path jpgPath = imageFolder.resolve(imageId + ".jpg");

        return Files.isRegularFile(jpgPath);
    }

    /**
     * Checks one exact extension only; any value other than "png" or "jpg", such as null, "jpeg"
     * or "PNG", returns false.
     */
    public static boolean hasImageInFormat(
            MinecraftServer server,
            String imageId,
            String extension
    )
    {
        if (server == null || !isValidImageId(imageId) || !isSupportedExtension(extension))
        {
            return false;
        }

        Path imageFolder = getImageFolder(server);
        Path imagePath = imageFolder.resolve(imageId + "." + extension);

        return Files.isRegularFile(imagePath);
    }

    /**
     * Stores the uploaded bytes unchanged, after checking the detected format and that the decoded
     * image hashes to imageId. Returns true only when the file is at its final name and no file of
     * the other extension remains for the ID.
     */
    public static boolean saveImageBytes(
            MinecraftServer server,
            byte[] imageBytes,
            String imageId
    )
    {
        if (server == null || imageBytes == null || imageBytes.length == 0 || !isValidImageId(imageId))
        {
            return false;
        }

        // The extension comes from the byte content rather than from the caller, so the stored
        // file name matches the detected format.
        String extension = PhotoImageFormat.detectExtension(imageBytes);

        if (!isSupportedExtension(extension))
        {
            System.err.println("My Photo Paintings: Uploaded image format is not supported.");
            return false;
        }

        BufferedImage image;

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(imageBytes))
        {
            // ImageIO.read returns null instead of throwing when no reader recognises the data,
            // which is why the null check below is needed.
            image = ImageIO.read(inputStream);
        }
        catch (IOException exception)
        {
            System.err.println("My Photo Paintings: Uploaded image could not be decoded.");
            exception.printStackTrace();
            return false;
        }

        if (image == null)
        {
            System.err.println("My Photo Paintings: Uploaded data is not a valid image.");
            return false;
        }

        // Bytes whose decoded image produces a different value from PhotoImageHash.create are
        // rejected, so an ID can only be stored with content that matches it.
        String calculatedImageId = PhotoImageHash.create(image);

        if (!imageId.equals(calculatedImageId))
        {
            System.err.println("My Photo Paintings: Uploaded image hash does not match image ID.");
            return false;
        }

        Path imageFolder = getImageFolder(server);

        Path targetPath = imageFolder.resolve(imageId + "." + extension);

        // The extension is known to be png or jpg, so this picks the other one. Example: a jpg
        // upload for an ID already stored as .png gives "<id>.png" here, and that file is deleted
        // after the move.
        String alternateExtension = extension.equals("png") ? "jpg" : "png";
        Path alternateTargetPath = imageFolder.resolve(imageId + "." + alternateExtension);

        // All bytes are written to this sibling file first, so the target name only appears once
        // the content is complete.
        Path temporaryPath = imageFolder.resolve(imageId + "." + extension + ".tmp");

        try
        {
            Files.createDirectories(imageFolder);

            Files.write(temporaryPath, imageBytes);

            try
            {
                // ATOMIC_MOVE makes the replacement happen in one step. On file systems that can't
                // rename atomically, the catch block falls back to an ordinary replacing move.
                Files.move(
                        temporaryPath,
                        targetPath,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            }
            catch (AtomicMoveNotSupportedException exception)
            {
                Files.move(
                        temporaryPath,
                        targetPath,
                        StandardCopyOption.REPLACE_EXISTING
                );
            }

            // Stays false when there was no alternate file, so the replacement message is logged
            // only when a file was actually deleted.
            boolean oldAlternateFormatRemoved = false;

            try
            {
                oldAlternateFormatRemoved = Files.deleteIfExists(alternateTargetPath);
            }
            catch (IOException exception)
            {
                // If the old format can't be removed, the newly moved file is deleted too and
                // false is returned, so the ID isn't left with files in both formats.
                try
                {
                    Files.deleteIfExists(targetPath);
                }
                catch (IOException rollbackException)
                {
                    System.err.println("My Photo Paintings: Image replacement rollback failed: " + targetPath);
                    rollbackException.printStackTrace();
                }

                System.err.println("My Photo Paintings: Old image format could not be removed: " + alternateTargetPath);
                exception.printStackTrace();
                return false;
            }

            System.out.println(
                    "My Photo Paintings: Server image stored: "
                            + targetPath.getFileName()
                            + " ("
                            + imageBytes.length
                            + " bytes)"
            );

            if (oldAlternateFormatRemoved)
            {
                System.out.println(
                        "My Photo Paintings: Replaced old server image format: "
                                + alternateTargetPath.getFileName()
                                + " -> "
                                + targetPath.getFileName()
                );
            }

            return true;
        }
        catch (IOException exception)
        {
            System.err.println("My Photo Paintings: Server image could not be stored: " + imageId);
            exception.printStackTrace();

            // Cleans up the temporary file when the write or the move failed partway; a failure
            // here is ignored because the error was already logged.
            try
            {
                Files.deleteIfExists(temporaryPath);
            }
            catch (IOException ignored)
            {
            }

            return false;
        }
    }

    /**
     * Re-encodes an in-memory image as PNG, unlike saveImageBytes, which keeps the uploaded bytes.
     * If a file in either format already exists for the verified ID, it is kept as it is and true
     * is returned without writing.
     */
    public static boolean saveImage(
            MinecraftServer server,
            BufferedImage image,
            String imageId
    )
    {
        if (server == null || image == null)
        {
            return false;
        }

        if (!isValidImageId(imageId))
        {
            return false;
        }

        String calculatedImageId = PhotoImageHash.create(image);

        if (!imageId.equals(calculatedImageId))
        {
            System.err.println("My Photo Paintings: Image hash does not match image ID.");
            return false;
        }

        Path imageFolder = getImageFolder(server);

        try
        {
            Files.createDirectories(imageFolder);

            if (hasImage(server, imageId))
            {
                return true;
            }

            Path imagePath = imageFolder.resolve(imageId + ".png");

            // ImageIO.write returns false instead of throwing when no PNG writer is available.
            boolean written = ImageIO.write(image, "png", imagePath.toFile());

            if (!written)
            {
                System.err.println("My Photo Paintings: PNG writer is unavailable.");
                return false;
            }

            System.out.println(
                    "My Photo Paintings: Server image stored: "
                            + imagePath.getFileName()
            );

            return true;
        }
        catch (IOException exception)
        {
            System.err.println("My Photo Paintings: Server image could not be stored: " + imageId);
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the raw file bytes, preferring PNG over JPG. It returns null for an invalid ID, a
     * missing file or a read error, and callers can't tell these cases apart.
     */
    public static byte[] readImageBytes(MinecraftServer server, String imageId)
    {
        if (server == null || !isValidImageId(imageId))
        {
            return null;
        }

        Path imageFolder = getImageFolder(server);

        Path pngPath = imageFolder.resolve(imageId + ".png");

        if (Files.isRegularFile(pngPath))
        {
            try
            {
                return Files.readAllBytes(pngPath);
            }
            catch (IOException exception)
            {
                System.err.println("My Photo Paintings: Server image could not be read: " + pngPath.getFileName());
                exception.printStackTrace();
                return null;
            }
        }

        Path jpgPath = imageFolder.resolve(imageId + ".jpg");

        if (Files.isRegularFile(jpgPath))
        {
            try
            {
                return Files.readAllBytes(jpgPath);
            }
            catch (IOException exception)
            {
                System.err.println("My Photo Paintings: Server image could not be read: " + jpgPath.getFileName());
                exception.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Builds the ID set from the file names in the image folder. A null server or a missing folder
     * gives an empty set, and a listing IOException is logged and returns whatever was collected.
     */
    public static Set<String> getStoredImageIds(MinecraftServer server)
    {
        Set<String> imageIds = new HashSet<>();

        if (server == null)
        {
            return imageIds;
        }

        Path imageFolder = getImageFolder(server);

        if (!Files.isDirectory(imageFolder))
        {
            return imageIds;
        }

        try (Stream<Path> paths = Files.list(imageFolder))
        {
            paths.forEach(path ->
            {
                String fileName = path.getFileName().toString();
                String imageId = null;

                // Leftover names such as "<id>.png.tmp" match neither suffix, so imageId stays
                // null and is rejected. An ID stored as both .png and .jpg appears only once
                // because the result is a set.
                if (fileName.endsWith(".png"))
                {
                    imageId = fileName.substring(0, fileName.length() - ".png".length());
                }
                else if (fileName.endsWith(".jpg"))
                {
                    imageId = fileName.substring(0, fileName.length() - ".jpg".length());
                }

                if (isValidImageId(imageId))
                {
                    imageIds.add(imageId);
                }
            });
        }
        catch (IOException exception)
        {
            System.err.println("My Photo Paintings: Stored image IDs could not be scanned.");
            exception.printStackTrace();
        }

        return imageIds;
    }

    /**
     * Resolved again on every call from the server's world path; the result is not cached.
     */
    private static Path getImageFolder(MinecraftServer server)
    {
        return server.getWorldPath(LevelResource.ROOT)
                .resolve(IMAGE_FOLDER);
    }

    private static boolean isSupportedExtension(String extension)
    {
        return "png".equals(extension) || "jpg".equals(extension);
    }

    /**
     * Requires exactly 64 characters, each in 0-9 or a-f. Uppercase hex fails, so a 64-character
     * "ABCD…" ID is invalid.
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
}
