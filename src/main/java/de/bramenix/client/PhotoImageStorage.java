/*
 * Saves a BufferedImage as a PNG named after the image id under the singleplayer world's
 * my_photo_paintings/images folder, returning a success flag. It needs an integrated server to
 * find the world folder and never overwrites an existing file.
 */
package de.bramenix.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.storage.LevelResource;

public final class PhotoImageStorage {

    private PhotoImageStorage() {}

    /**
     * Every failure, including any IOException, is printed and turned into false rather than
     * thrown.
     */
    public static boolean saveImage(BufferedImage image, String imageId) {
        Minecraft client = Minecraft.getInstance();
        IntegratedServer server = client.getSingleplayerServer();

        // Without an integrated server there is no local world folder to write into.
        if (server == null) {
            System.err.println("My Photo Paintings: No singleplayer server found.");
            return false;
        }

        Path worldFolder = server.getWorldPath(LevelResource.ROOT);
        Path imageFolder = worldFolder.resolve("my_photo_paintings").resolve("images");
        Path imagePath = imageFolder.resolve(imageId + ".png");

        try {
            Files.createDirectories(imageFolder);

            // A non-empty regular file counts as already saved; a directory or empty file there is
            // reported as failure.
            if (Files.exists(imagePath)) {
                if (Files.isRegularFile(imagePath) && Files.size(imagePath) > 0) {
                    return true;
                }

                System.err.println("My Photo Paintings: Existing image file is invalid.");
                return false;
            }

            // ImageIO.write returns false, without throwing, when no writer accepts the image.
            boolean imageWasSaved = ImageIO.write(image, "png", imagePath.toFile());
            if (!imageWasSaved) {
                System.err.println("My Photo Paintings: PNG image could not be saved.");
                return false;
            }

            // Confirms that a non-empty file really exists after writing.
            if (!Files.exists(imagePath) || !Files.isRegularFile(imagePath) || Files.size(imagePath) <= 0) {
                System.err.println("My Photo Paintings: Image file was not created correctly after saving.");
                return false;
            }

            System.out.println("My Photo Paintings: Image file created: " + imagePath.getFileName());
            return true;
        } catch (IOException exception) {
            System.err.println("My Photo Paintings: Error while saving image.");
            exception.printStackTrace();
            return false;
        }
    }
}
