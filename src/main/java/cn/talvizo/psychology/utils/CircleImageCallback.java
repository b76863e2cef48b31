/*
 * Picasso callback that, once an image has loaded into sourceImage, turns its drawable into a
 * circular drawable and shows it in targetImage. Load errors are ignored.
 */
package cn.talvizo.psychology.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

class CircleImageCallback implements Callback{
    ImageView sourceImage;
    ImageView targetImage;

    @Override
    public void onSuccess() {
        if (sourceImage.getDrawable() != null) {
            Drawable circleProfilePhoto = MakeCircleImage.toCircleDrawable(sourceImage.getDrawable());
            targetImage.setImageDrawable(circleProfilePhoto);
        }
    }

    @Override
    public void onError() {

    }
}
