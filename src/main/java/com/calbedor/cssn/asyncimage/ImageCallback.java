/*
 * Defines how a loader hands a bitmap, its view and URL back.
 */
package com.calbedor.cssn.asyncimage;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageCallback
{
    public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl);
}
