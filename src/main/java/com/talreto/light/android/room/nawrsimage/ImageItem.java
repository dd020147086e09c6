/*
 * Immutable holder for one catalog entry: the price text, a drawable resource id and the name
 * saved when the entry is bought.
 */
package com.talreto.light.android.room.nawrsimage;

public class ImageItem {

    private String price;
    private int imageRes;
    private String name;

    public ImageItem(String price,int imageRes,String name) {
        this.price = price;
        this.imageRes = imageRes;
        this.name = name;

    }
    public String getPrice() {
        return price;
    }
    public int getImageRes() {
        return imageRes;
    }
    public String getName() {
        return name;
    }

}
