/*
 * Launches a chooser that picks an image from the gallery or, when the device has a camera, takes
 * a new photo, and then turns the returned Intent into a File. A caller starts with
 * openImageIntent, passes its own activity result through onActivityResult here, and on true hands
 * the data Intent to getFileFromCameraData. That method resolves a content Uri to a filesystem
 * path by reading the media store's DATA column. A camera thumbnail Bitmap or a photos-app stream
 * is first inserted into the media store as a new image, so that it gets such a row.
 */
package com.brivavel.shiftdriver.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ChoosePhotoHelper {
    private static final String TAG = ChoosePhotoHelper.class.getSimpleName();
    /**
     * Request code shared by openImageIntent and onActivityResult; both must use this value for a
     * result to be recognised.
     */
    private static final int SELECT_PICTURE = 1;

    /**
     * Open dialog with option to choose from camera or load an image from the gallery
     */
    public static void openImageIntent(View view, Activity activity) {
        String chooserTitle = "Select Picture";

        final PackageManager packageManager = activity.getPackageManager();

        final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The gallery pick is the chooser's main target, and the camera intents attached below
        // appear as extra entries beside it.
        Intent chooserIntent = Intent.createChooser(galleryIntent, chooserTitle);

        // Camera, offered only when the device has one.
        final Intent[] cameraIntents;
        // The camera entry is left out on devices without a camera feature; an empty array is
        // still attached as the extra.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntents = new Intent[]{intent};
        } else {
            cameraIntents = new Intent[0];
        }

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
        // The result reaches the activity's own onActivityResult with SELECT_PICTURE, which is
        // meant to be forwarded to onActivityResult below.
        activity.startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    /* Returns true if the result belongs to the picture request and succeeded,
         otherwise false */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                   Activity activity) {
        // Gives true only for a matching request code together with RESULT_OK, so a cancelled pick
        // or another request gives false; the data Intent is not examined.
        if (requestCode == SELECT_PICTURE) {
            if (resultCode == Activity.RESULT_OK) {
                return true;
            }
        }

        return false;
    }

    /**
     * A gallery pick carries a Uri in getData, while a camera capture without an output location
     * returns a Bitmap under the "data" extra; every branch ends in a DATA column lookup.
     */
    public static File getFileFromCameraData(Intent data, Context context) {
        Uri selectedImage = data.getData();
        String picturePath = null;
        if (selectedImage != null) {
            // Uris starting with the photos content prefix go through getImageUrlWithAuthority,
            // which decodes the image, stores a copy in the media store and returns that copy's
            // path.
            if (selectedImage.toString().startsWith("content://com.google.android.apps.photos.content")) {
                picturePath = getImageUrlWithAuthority(context, selectedImage);
            } else {
                picturePath = getRealPathFromUri(context, selectedImage);
            }

        } else {
            // With no Uri the result is taken as a camera capture, and the thumbnail Bitmap is
            // inserted into the media store so it can be resolved to a path.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo != null) {
                Uri tempUri = getImageUri(context, photo);
                picturePath = getRealPathFromUri(context, tempUri);
            }
        }

        Log.d(TAG, "Getting file from path: " + picturePath);
        return new File(picturePath);
    }

    /**
     * Queries the Uri for the single DATA column and reads it from the first row; the cursor is
     * closed before the path is returned.
     */
    private static String getRealPathFromUri(Context context, Uri selectedImage) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        return picturePath;
    }

    private static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage writes the bitmap as a new media store entry titled "Title" with no
        // description and returns its content Uri as a string, which is parsed back into a Uri.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage,
                "Title", null);
        return Uri.parse(path);
    }

    /**
     * Handles images from Google Photos, which have the "com.google.android.apps.photos.content"
     * authority. The image is copied into the media store and the path to the copy is returned,
     * or null if the image could not be read.
     */
    public static String getImageUrlWithAuthority(Context context, Uri photoUri) {
        InputStream is = null;
        if (photoUri.getAuthority() != null) {
            try {
                is = context.getContentResolver().openInputStream(photoUri);
                // The whole stream is decoded into a Bitmap and stored through getImageUri; if
                // opening the stream throws FileNotFoundException, the trace is printed and the
                // method falls through to null.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                Uri imageUri = getImageUri(context, bmp);
                return getRealPathFromUri(context, imageUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Runs after both the early return and the exception, so the stream is closed on
                // either path.
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
