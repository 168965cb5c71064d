/*
 * Sets the bitmap on its ImageView only if the view's tag still equals the URL, so a reused view
 * keeps its current image.
 */
package com.calbedor.cssn.asyncimage;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

public class MyImageCallback implements ImageCallback
{

    @Override
    public void imageLoaded(Bitmap imageBitmap, View imageView, String imageUrl)
    {
        // A null bitmap from a failed load leaves the view unchanged; the view must be an
        // ImageView with a tag.
        if (imageBitmap != null && imageUrl.equals(imageView.getTag().toString()))
        {
            ((ImageView) imageView).setImageBitmap(imageBitmap);
        }
    }

}
