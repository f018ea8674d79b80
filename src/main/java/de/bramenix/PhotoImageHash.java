package de.bramenix;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Content-based image ID: SHA-256 over the width, the height and every ARGB pixel,
 * so the client and the server get the same ID from the same picture.
 */
public final class PhotoImageHash {
    private PhotoImageHash() {
    }

    public static String create(BufferedImage image) {
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable.", exception);
        }

        int width = image.getWidth();
        int height = image.getHeight();

        digest.update(ByteBuffer.allocate(8).putInt(width).putInt(height).array());

        ByteBuffer row = ByteBuffer.allocate(width * 4);

        for (int y = 0; y < height; y++) {
            row.clear();

            for (int x = 0; x < width; x++) {
                row.putInt(image.getRGB(x, y));
            }

            digest.update(row.array());
        }

        return HexFormat.of().formatHex(digest.digest());
    }
}
