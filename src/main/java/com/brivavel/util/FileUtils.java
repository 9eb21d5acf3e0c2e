package com.brivavel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Images live directly in getFilesDir() and are looked up by base name, trying every supported
 * extension.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();


    private static final String TMP_PREFIX = "tmp_"; // Temp prefix for the temporary files

    // supported image formats
    private static Map<String, String> supportedImageFormats = new HashMap<>();

    static {
        // "NO_EXTENSION" is a fake extension, in case that we load or save the file
        // without extension. It will still work.
        supportedImageFormats.put("NO_EXTENSION", "");

        // Lookups iterate over HashMap values, so the order in which extensions are tried is not
        // fixed. If one name exists with several extensions, which file is found first is
        // unspecified.
        supportedImageFormats.put("JPEG", "jpg");
        supportedImageFormats.put("GIF", "gif");
        supportedImageFormats.put("PNG", "png");
        supportedImageFormats.put("BMP", "bmp");
        supportedImageFormats.put("WebP", "webp");
    }


    /**
     * Get file extension removing the dot. I.e. 'filename.jpg' -> jpg
     *
     * @param file file to extract the file extension
     */
    public static String getFileExtension(File file) {
        // Only a dot after the first character counts. "a.b.jpg" gives "jpg", "name." gives "",
        // while ".hidden" and "name" give null.
        String extension = null;
        String fileName = file.getName();

        int i = fileName.lastIndexOf(".");
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }

        return extension;
    }


    /**
     * Try to find if a temporary image with a desired name exists and if so return its file instance as {@link File}
     *
     * @param ctx      context the image located at
     * @param fileName file name of the image, without the temp prefix
     * @return the {@link File} instance of desired image, otherwise null
     */
    public static File getTmpImageFile(Context ctx, String fileName) {
        // Prefixes the name the same way saveTmpImage does, so both address the same file.
        return getImageFile(ctx, TMP_PREFIX + fileName);
    }


    /**
     * Find an image in the application internal storage
     *
     * @param ctx      context the image located at
     * @param fileName file name of the image
     * @return the {@link File} instance with requested filename, otherwise null
     */
    public static File getImageFile(Context ctx, String fileName) {
        File file = getFileWithExtension(ctx, fileName);
        if (file == null) {
            file = null;
        }
        return file;
    }


    /**
     * Save temporarily image file into the application with the file name with tempFileprefix. I.e. - tmp_name.jpg
     *
     * @param ctx            context the image located at. For example a fragment
     * @param fileName       file name of the saved file
     * @param bitmap         Image representation in bitmaps
     * @param fileExtension  in case we're aware of file extension provide it here, otherwise leave null
     */
    public static void saveTmpImage(Context ctx, String fileName, Bitmap bitmap, String fileExtension) {
        saveImage(ctx, TMP_PREFIX + fileName, bitmap, fileExtension);
    }


    /**
     * Save image as JPEG into the application internal storage.
     *
     * @param ctx            context the image located at. For example a fragment
     * @param fileName       file name of the saved file
     * @param bitmap         Image representation in bitmaps
     * @param fileExtension  in case we're aware of file extension provide it here, otherwise leave null
     */
    public static void saveImage(Context ctx, String fileName, Bitmap bitmap, String fileExtension) {
        // The bitmap is always written as JPEG at quality 100. fileExtension only names the file,
        // so "png" yields JPEG data in name.png. An IOException is only logged, and the caller is
        // not told.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

            // Deletes every supported-extension variant first, so a later lookup by base name
            // finds only the new file, whatever the iteration order.
            removeImage(ctx, fileName); // remove prev occurences of the file

            String fullFileName = getFullFileName(fileName, fileExtension);

            File file = new File(ctx.getFilesDir(), fullFileName);
            // Covers extensions outside the supported set, which removeImage does not check. For
            // example, "JPEG" becomes "name.jpeg".
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fo = new FileOutputStream(file);

            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
            Log.d(TAG, String.format("Image %s saved successfully to %s", fullFileName, ctx.getFilesDir()));

        } catch (IOException e) {
            Log.d(TAG, "Exception durign saving image");
        }
    }

    /**
     * Removes all images with the provided file image name.
     * Iterates over different supported image extension.
     *
     * @param ctx      context the image located at. For example a fragment
     * @param fileName file name of the image
     * @return true after removing the file
     * @see #getFileWithExtension(Context, String)
     */
    private static boolean removeImage(Context ctx, String fileName) {
        File imgFile;
        // Each lookup returns a single match, so the loop repeats until no variant remains.
        while ((imgFile = getFileWithExtension(ctx, fileName)) != null) {
            imgFile.delete();
        }
        return true;
    }


    /**
     * Concatenates fileName with file extension. If provided file extension is empty or null returns the fileName
     *
     * @param fileName      i.e. name
     * @param fileExtension i.e. jpg
     * @return fileName . fileExtension , i.e. name.jpg or just a fileName if a fileExtension is null or empty
     */
    private static String getFullFileName(String fileName, String fileExtension) {
        // The extension is lowercased, so "JPG" gives "name.jpg". A null or empty extension leaves
        // the name unchanged.
        return (!TextUtils.isEmpty(fileExtension)) ? fileName + "." + fileExtension.toLowerCase() : fileName;
    }


    /**
     * Small utility method to find if a file with implicitly specified file extension exists.
     * Iterates over different supported image extension.
     *
     * @param ctx      context the image located at. For example a fragment
     * @param fileName file name of the image
     * @return existing {@link File} instance with one of the supported file extensions, otherwise null
     */
    public static File getFileWithExtension(Context ctx, String fileName) {

        File file = null;

        // The empty extension value checks the bare name. The first existing match is returned.
        for (String ext : supportedImageFormats.values()) {
            file = new File(ctx.getFilesDir(), getFullFileName(fileName, ext));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

}
