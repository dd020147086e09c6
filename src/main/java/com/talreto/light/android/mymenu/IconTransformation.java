package com.talreto.light.android.mymenu;

/**
 * Picasso transformation for the occupant badge icon: the same circle crop as avatars.
 */
public class IconTransformation extends CircleTransformation {
}
