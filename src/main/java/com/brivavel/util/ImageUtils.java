/*
 * Scales a bitmap either to an exact width and height, or to one given side with the other derived
 * from the original aspect ratio; a null bitmap, or no size at all, comes back unchanged.
 */
package com.brivavel.util;

import android.graphics.Bitmap;
import android.util.Log;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    // scales the bitmap; when only one dimension is given the aspect ratio is kept
    public static final Bitmap resizeBitmap(Bitmap result, Integer desiredWidth, Integer desiredHeight) {
        if (result != null) {
            Log.d(TAG, String.format("IMAGE original: %sx%s",result.getWidth(), result.getHeight()) );
            Log.d(TAG, String.format("IMAGE new: %dx%d",desiredWidth, desiredHeight) );

            // Both sides given: the bitmap is stretched to exactly that size, and the aspect ratio
            // may change.
            if(desiredWidth != null && desiredHeight != null){
                result =  Bitmap.createScaledBitmap(result, desiredWidth, desiredHeight, true);
            }else{
                if(desiredHeight != null){

                    int resultWidth = result.getWidth();
                    int resultHeight = result.getHeight();

                    // scale the width by the same factor as the height
                    float factor = (float)resultHeight / (float)desiredHeight;

                    // The int cast truncates, so the derived side can come out one pixel short.
                    int calculatedWidth = (int)(resultWidth / factor);
                    Log.d(TAG, "IMAGE: calculatedWidth: "+ calculatedWidth);
                    result =  Bitmap.createScaledBitmap(result, calculatedWidth, desiredHeight, true);
                }else if(desiredWidth != null){
                    int resultWidth = result.getWidth();
                    int resultHeight = result.getHeight();

                    // scale the height by the same factor as the width
                    float factor = (float)resultWidth / (float)desiredWidth;

                    int calculatedHeight = (int)(resultHeight / factor);

                    Log.d(TAG, "IMAGE: calculatedHeight: "+ calculatedHeight);
                    result =  Bitmap.createScaledBitmap(result, desiredWidth, calculatedHeight, true);
                }
            }

            Log.d(TAG, String.format("IMAGE resized: %sx%s",result.getWidth(), result.getHeight()));
        }

        return result;
    }
}
