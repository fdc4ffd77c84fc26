/*
 * Inspects downloaded image bytes and corrects bitmap orientation. checkIntegrity runs the JPEG
 * check first and the PNG check only when it fails, recording the first match in an
 * ImageValidator, so at most one format flag is set and isValid is true exactly when one is.
 * checkImageOrientation reads the EXIF orientation tag from a file path and returns a rotated copy
 * of the given bitmap for 90, 180 or 270 degrees.
 */
package com.selsaria.viewerplus.core.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

public class ImageUtils {

    private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);


    /**
     * Returns ImageValidator representing properties of image passed as byte array
     */
    public static ImageValidator checkIntegrity(byte[] byteArray) {
        ImageValidator validator = new ImageValidator();

        // The array must be non-null, because the JPEG check reads its length first.
        if (isValidJPEG(byteArray)) {
            log.debug("Downloaded image is valid (JPEG format)");
            validator.isValid = true;
            validator.isJPEG = true;
        } else if (isValidPNG(byteArray)) {
            log.debug("Downloaded image is valid (PNG format)");
            validator.isValid = true;
            validator.isPNG = true;
        } else {
            log.info("Downloaded image is corrupted");
            validator.isValid = false;
        }

        return validator;
    }


    /**
     * Rotates image to match its EXIF orientation (if required).
     * @param photoPath Full local image file path
     * @param photo Image
     * @return Rotated photo
     */
    public static Bitmap checkImageOrientation(String photoPath, Bitmap photo) {

        // Any failure, such as an unreadable file, is caught below and the bitmap passed in is
        // returned unchanged.
        try {

            ExifInterface exif = new ExifInterface(photoPath);
            // A missing tag defaults to normal orientation, which matches no case and leaves the
            // bitmap as it is; mirrored orientation values are also left untouched.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();

            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    // With filtering on, createBitmap returns a new bitmap covering the whole
                    // source and turned by the matrix, so a 400x300 image comes back as 300x400
                    // after a 90-degree rotation.
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270);
                    photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                    break;
            }

        } catch(Exception e) {

        }

        return photo;
    }


    /**
     * Returns True if photo is valid JPEG
     */
    private static boolean isValidJPEG(byte[] byteArray) {

        log.debug("Entering method isValidJPEG(byte[] byteArray)");

        // define the validation signatures for each image format
        String[] validStartSig = {"0xff","0xd8"}; // JPEG
        String[] validEndSig   = {"0xff","0xd9"}; // JPEG

        // Arrays of 4 bytes or fewer are rejected; otherwise the first two bytes must match the
        // start marker and the last two the end marker.
        if (byteArray.length > 4) {
            // Masking with 0xff turns each signed byte into 0..255 so it can equal the value
            // Integer.decode parses from the hex string; unmasked, a byte of 0xff would read as
            // -1.
            if ((( byteArray[0] & 0xff) == Integer.decode(validStartSig[0])) && (( byteArray[1] & 0xff) == Integer.decode(validStartSig[1]))
                    && (( byteArray[byteArray.length-2] & 0xff) == Integer.decode(validEndSig[0]))
                    && (( byteArray[byteArray.length-1] & 0xff) == Integer.decode(validEndSig[1])) ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns True if photo is valid PNG
     */
    private static boolean isValidPNG(byte[] byteArray) {

        log.debug("Entering method isValidPNG(byte[] byteArray)");

        String[] validStartSig = {"0x89","0x50","0x4E","0x47","0x0D","0x0A","0x1A","0x0A"}; // PNG
        String[] validEndSig = {"0x49","0x45","0x4E","0x44","0xAE","0x42","0x60","0x82"}; // PNG

        // Arrays of 16 bytes or fewer are rejected; longer ones must match all eight start bytes
        // at indices 0 to 7 and all eight end bytes at length-8 to length-1.
        if (byteArray.length > 16) {
            if ((( byteArray[0] & 0xff) == Integer.decode(validStartSig[0]))
                    && (( byteArray[1] & 0xff) == Integer.decode(validStartSig[1]))
                    && (( byteArray[2] & 0xff) == Integer.decode(validStartSig[2]))
                    && (( byteArray[3] & 0xff) == Integer.decode(validStartSig[3]))
                    && (( byteArray[4] & 0xff) == Integer.decode(validStartSig[4]))
                    && (( byteArray[5] & 0xff) == Integer.decode(validStartSig[5]))
                    && (( byteArray[6] & 0xff) == Integer.decode(validStartSig[6]))
                    && (( byteArray[7] & 0xff) == Integer.decode(validStartSig[7]))

                    && (( byteArray[byteArray.length-8] & 0xff) == Integer.decode(validEndSig[0]))
                    && (( byteArray[byteArray.length-7] & 0xff) == Integer.decode(validEndSig[1]))
                    && (( byteArray[byteArray.length-6] & 0xff) == Integer.decode(validEndSig[2]))
                    && (( byteArray[byteArray.length-5] & 0xff) == Integer.decode(validEndSig[3]))
                    && (( byteArray[byteArray.length-4] & 0xff) == Integer.decode(validEndSig[4]))
                    && (( byteArray[byteArray.length-3] & 0xff) == Integer.decode(validEndSig[5]))
                    && (( byteArray[byteArray.length-2] & 0xff) == Integer.decode(validEndSig[6]))
                    && (( byteArray[byteArray.length-1] & 0xff) == Integer.decode(validEndSig[7])) ) {
                return true;
            }
        }

        return false;
    }


    /**
     * Contains image params represented as boolean result values.
     */
    public static class ImageValidator {

        /**
         * Result holder filled by checkIntegrity; a new instance has all three flags false.
         */
        public boolean isValid  = false;
        public boolean isJPEG   = false;
        public boolean isPNG    = false;
    }
}
