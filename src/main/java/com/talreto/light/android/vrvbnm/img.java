package com.talreto.light.android.vrvbnm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The avatar view of the profile layouts (myphoto, profile_picture_view). The round crop comes
 * from the CircleTransformation that loads into it.
 */
public class img extends ImageView {
    public img(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
