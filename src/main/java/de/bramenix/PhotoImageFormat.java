/*
 * Recognises PNG and JPEG data only by their leading signature bytes, the PNG signature and the
 * JPEG start bytes, without decoding any image.
 */
package de.bramenix;

public final class PhotoImageFormat {
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };

    private PhotoImageFormat() {
    }

    /**
     * Returns "png" or "jpg" from the file signature, or null for any other data.
     */
    public static String detectExtension(byte[] imageBytes) {
        if (imageBytes == null) {
            return null;
        }

        if (startsWith(imageBytes, PNG_SIGNATURE)) {
            return "png";
        }

        if (startsWith(imageBytes, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF})) {
            return "jpg";
        }

        return null;
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        // Data shorter than the prefix, an empty array included, can never match, and this check
        // also keeps the loop from reading past the end of data.
        if (data.length < prefix.length) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }

        return true;
    }
}
