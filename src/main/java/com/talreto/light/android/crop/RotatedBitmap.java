/*
 * Pairs a bitmap with a rotation in degrees and reports the size it occupies once rotated, plus a
 * matrix that draws it rotated about its centre within that size.
 */
package com.talreto.light.android.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class RotatedBitmap{

	private Bitmap bitmap;
	private int rotation;
	
	public RotatedBitmap(Bitmap bitmap, int rotation){
		super();
		
		this.bitmap = bitmap;
		// Only the constructor reduces the angle, so 450 is stored as 90; setRotation stores its
		// argument unchanged.
		this.rotation = rotation % 360;
	}
	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public void setRotation(int rotation){
		this.rotation = rotation;
	}
	
	public void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
	}
	
	public int getDisplayHeight(){
		if(null == bitmap) return 0;
		
		int swap = isSwapped() ? bitmap.getWidth() : bitmap.getHeight();
		return swap;
	}
	
	public Matrix getMatrix(){
		Matrix matrix = new Matrix();
		if(null != bitmap && rotation != 0){
			// The matrix moves the centre to the origin, rotates, then moves it to the centre of
			// the display box; a 200x100 bitmap at 90 degrees is shifted by (-100,-50) and then by
			// (50,100).
			matrix.preTranslate(-(bitmap.getWidth()/2), -(bitmap.getHeight()/2));
			matrix.postRotate(rotation);
			matrix.postTranslate(getDisplayWidth()/2, getDisplayHeight()/2);
		}
		
		return matrix;
	}

	public int getRotation(){
		return rotation;
	}
	
	public int getDisplayWidth(){
		if(null == bitmap) return 0;
		
		int swap = isSwapped() ? bitmap.getHeight() : bitmap.getWidth();
		return swap;
	}
	
	public boolean isSwapped(){
		return (rotation / 90) % 2 != 0;
	}
	
	public void recycleBitmap(){
		if(null != bitmap){
			bitmap.recycle();
			bitmap = null;
		}
	}
}
