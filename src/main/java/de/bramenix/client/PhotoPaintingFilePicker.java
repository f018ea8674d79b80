/*
 * Lets a player pick a PNG or JPEG image through the native SDL open-file dialog, then opens the
 * painting size screen for it. open stores the use context in a shared volatile field and shows
 * the dialog. The SDL callback takes and clears that field, reads the first chosen path and passes
 * it to handleSelectedFile on Minecraft's client thread. That method checks the extension, decodes
 * and hashes the image and picks a block size with findBestPaintingSize. Only one request is
 * tracked, so calling open again before the callback fires replaces the earlier context.
 */
package de.bramenix.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import de.bramenix.PhotoImageHash;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.context.UseOnContext;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.system.MemoryUtil;

/**
 * Handles the asynchronous SDL file dialog actions.
 */
public final class PhotoPaintingFilePicker {
    /**
     * Written by open and read by the dialog callback, which may run on another thread; volatile
     * makes the write visible there.
     */
    private static volatile UseOnContext pendingContext;

    private static final SDL_DialogFileCallback FILE_DIALOG_CALLBACK = SDL_DialogFileCallback.create((userdata, fileList, filter) -> {
        UseOnContext context = pendingContext;
        // Cleared before any early return, so a failed or cancelled dialog leaves no stale context
        // for a later callback.
        pendingContext = null;

        // A zero file list means the dialog reported an error.
        if (context == null || fileList == 0L) {
            return;
        }

        // The list is a zero-terminated array of C string pointers; only the first entry matters
        // because multiple selection is off.
        long firstFilePointer = MemoryUtil.memGetAddress(fileList);

        // A zero first entry means the list is empty, as when the user cancels.
        if (firstFilePointer == 0L) {
            return;
        }

        String selectedPath = MemoryUtil.memUTF8(firstFilePointer);

        Minecraft.getInstance().execute(() -> handleSelectedFile(context, selectedPath));
    });

    private PhotoPaintingFilePicker() {
    }

    /**
     * Opens the native SDL file dialog.
     *
     * The selected file is processed on Minecraft's client thread because it opens a Minecraft Screen.
     */
    public static void open(UseOnContext context) {
        pendingContext = context;

        // No user data, parent window, filters or default location are given, and allow_many is
        // false.
        SDLDialog.SDL_ShowOpenFileDialog(
                FILE_DIALOG_CALLBACK,
                0L,
                0L,
                null,
                (CharSequence) null,
                false
        );
    }

    /**
     * Reads the selected image, calculates its aspect ratio and opens the Photo Painting size
     * selection screen.
     */
    private static void handleSelectedFile(UseOnContext context, String selectedPath) {
        if (selectedPath == null || selectedPath.isBlank()) {
            return;
        }

        File selectedFile = new File(selectedPath);
        String lowerName = selectedFile.getName().toLowerCase(Locale.ROOT);

        // The name is lower-cased with Locale.ROOT, so "PHOTO.JPG" also passes.
        if (!lowerName.endsWith(".png")
                && !lowerName.endsWith(".jpg")
                && !lowerName.endsWith(".jpeg")) {
            if (context.getPlayer() != null) {
                context.getPlayer().sendSystemMessage(Component.translatable("message.my_photo_paintings.invalid_file_type"));
            }

            return;
        }

        try {
            BufferedImage image = ImageIO.read(selectedFile);

            // ImageIO.read returns null when no installed reader recognises the file's format.
            if (image == null) {
                if (context.getPlayer() != null) {
                    context.getPlayer().sendSystemMessage(Component.translatable("message.my_photo_paintings.image_read_failed"));
                }

                return;
            }

            int width = image.getWidth();
            int height = image.getHeight();

            String imageId = PhotoImageHash.create(image);

            // A 1920x1080 image gives a ratio of about 1.778.
            double aspectRatio = (double) width / height;
            int[] recommendedSize = findBestPaintingSize(aspectRatio);

            Direction playerDirection = context.getPlayer() != null
                    ? context.getPlayer().getDirection()
                    : Direction.NORTH;

            Minecraft.getInstance().gui.setScreen(new PhotoPaintingSizeScreen(
                    selectedFile.getAbsolutePath(),
                    imageId,
                    width,
                    height,
                    recommendedSize[0],
                    recommendedSize[1],
                    context.getClickedPos(),
                    context.getClickedFace(),
                    playerDirection
            ));
        } catch (IOException e) {
            if (context.getPlayer() != null) {
                context.getPlayer().sendSystemMessage(Component.translatable("message.my_photo_paintings.image_read_error"));
            }

            System.err.println("My Photo Paintings: Selected image could not be read.");
            e.printStackTrace();
        }
    }

    /**
     * Finds the painting block size that is closest to the selected image's aspect ratio.
     * On equal difference, the larger painting wins.
     *
     * Examples:
     * 16:9 image -> 4x2 blocks
     * 9:16 image -> 2x4 blocks
     * 1:1 image  -> 4x4 blocks
     */
    private static int[] findBestPaintingSize(double aspectRatio) {
        // Tries every size from 1x1 to 4x4. For a 3:1 image, 3x1 matches exactly with a difference
        // of 0, so it is returned.
        int bestWidth = 1;
        int bestHeight = 1;
        double bestDifference = Double.MAX_VALUE;

        for (int width = 1; width <= 4; width++) {
            for (int height = 1; height <= 4; height++) {
                double paintingRatio = (double) width / height;
                double difference = Math.abs(paintingRatio - aspectRatio);

                // Sizes with the same ratio, such as 1x1 and 4x4, produce identical doubles, so
                // the exact tie test lets the larger area win.
                if (difference < bestDifference
                        || (difference == bestDifference && width * height > bestWidth * bestHeight)) {
                    bestDifference = difference;
                    bestWidth = width;
                    bestHeight = height;
                }
            }
        }

        return new int[]{bestWidth, bestHeight};
    }
}
