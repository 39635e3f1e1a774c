/*
 * Shows a bitmap centred on a black view, scaled to fit 80% of the view. setBitmap reads the
 * view's laid-out size, so it must be called after layout. It stores a scaled copy, and onDraw
 * paints that copy around the view's centre. The colour and radius fields are public settings that
 * this drawing code does not read. clearBitmap recycles the copy, and the view then draws only its
 * background until a new bitmap is set.
 */
package com.gmail.snowboylab.photohackerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

public class MaskIconView extends View{
	private int CENTER_X;
	private int CENTER_Y;
	
	public int Radius = 100;
	public int A = 100;
	public int R =  0;
	public int G = 255;
	public int B =  0;
	
	public int width  = 0;
	public int height = 0;
	
	public int bmp_width  = 0;
	public int bmp_height = 0;

	public Bitmap bitmap = null;

	public MaskIconView(Context context) {
		super(context);
		
		this.setBackgroundColor(Color.BLACK);
		
		// Overrides the field default of 100.
		this.Radius = 10;
	}
	
	/**
	 * Fits the bitmap to 80% of the laid-out view size, by height for portrait and by width
	 * otherwise.
	 */
	public void setBitmap(Bitmap bmp)
	{
		this.width = this.getWidth();
		this.height= this.getHeight();
		this.bmp_width  = bmp.getWidth();
		this.bmp_height = bmp.getHeight();
		// A same-size copy that the later scaling reads from.
		this.bitmap = Bitmap.createScaledBitmap(bmp, this.bmp_width, this.bmp_height, false);
		
		int view_width  = (int) ((float)this.width  * 0.8f);
		int view_height = (int) ((float)this.height * 0.8f);
		
		// Portrait example: a 300x600 bitmap in a 500x1000 view gives view_height 800 and ratio
		// 1.333, so the result is 400x800, within the 400-wide limit only when the aspect allows
		// it. Square bitmaps take the width branch.
		if(bmp_width < bmp_height)
		{
			float ratio_his = (float)view_height / (float)bmp_height;
			this.bitmap = Bitmap.createScaledBitmap(this.bitmap,(int)(this.bmp_width*ratio_his) ,view_height , false);
		}
		else
		{
			float ratio_his = (float)view_width / (float)bmp_width;
			this.bitmap = Bitmap.createScaledBitmap(this.bitmap,view_width , (int)(this.bmp_height*ratio_his) , false);
		}
		// These are refreshed so bmp_width and bmp_height describe the displayed copy, not the
		// input.
		this.bmp_width  = bitmap.getWidth();
		this.bmp_height = bitmap.getHeight();
	}

	public void clearBitmap()
	{
		// Recycling frees the pixels at once, so the caller must not draw this bitmap afterwards.
		if(bitmap!=null) bitmap.recycle();
		bitmap = null;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// The view size is kept for centring the bitmap below.
    	this.width = this.getWidth();
    	this.height= this.getHeight();
    	
    	if(bitmap!=null)
    	{
    		CENTER_X = width/2;
    		CENTER_Y = height/2;
    		// After this translation the origin is the view centre, so a rectangle from -w/2 to
    		// w/2 centres the bitmap.
    		canvas.translate(CENTER_X, CENTER_Y);
    		
    		int w = bitmap.getWidth();
    		int h = bitmap.getHeight();
    		
			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(-w/2, -h/2, w/2, h/2);
			canvas.drawBitmap(bitmap, src, dst, null);
    	}
	}
}
