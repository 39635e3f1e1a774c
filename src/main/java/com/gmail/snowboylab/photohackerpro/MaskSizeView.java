/*
 * Draws a preview of a circular brush on a gray view. Depending on rect, the background is either
 * a translucent rounded square or the whole canvas filled with bg_color. The circle is centred,
 * and its diameter is Radius. changeColor swaps the two colours.
 */
package com.gmail.snowboylab.photohackerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class MaskSizeView extends View{
	private int CENTER_X;
	private int CENTER_Y;
	public boolean rect = false;
	public boolean eraser = false;
	
	public int Radius = 0;
	public int A =  150;
	public int R =  0;
	public int G =  0;
	public int B =  255;
	
	public int width  = 0;
	
	public int bg_color = Color.WHITE;
	/**
	 * Built once from the initial A, R, G and B, so changing those fields later does not change
	 * this colour.
	 */
	public int circle_color = Color.argb(A, R, G, B);
	
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MaskSizeView(Context context) {
		super(context);
		
		this.setBackgroundColor(Color.GRAY);
		
		this.width = 150;
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	CENTER_X = this.getWidth()/2;
		CENTER_Y = this.getHeight()/2;
		
		canvas.translate(CENTER_X, CENTER_Y);
		
		if(this.rect)
		{
			// The half side is width, so the default 150 gives a 300-pixel square.
			RectF rect = new RectF(-width,-width,width,width);
			this.mPaint.setColor(Color.argb(30, 255, 255, 255));
			canvas.drawRoundRect(rect, 20, 20, mPaint);
		}
		else
		{
			// drawColor ignores the translation and fills the whole canvas.
			canvas.drawColor(this.bg_color);
		}
		
		this.mPaint.setColor(this.circle_color);
		// Radius is halved, so it acts as the diameter.
		canvas.drawCircle(0, 0, Radius/2, mPaint);
	}

	public void changeColor()
	{
		int bg_color_tmp 		= this.bg_color;
		int circle_color_tmp 	= this.circle_color;
		this.bg_color		  	= circle_color_tmp;
		this.circle_color	  	= bg_color_tmp;
	}
}
