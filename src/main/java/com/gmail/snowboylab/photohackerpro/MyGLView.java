/*
 * Hosts the ImageView renderer on a GL surface and turns touches into state on that renderer.
 * Rendering happens only on request. MODE2 selects the tool: ZOOM for pinch and pan, MASK_OPE for
 * moving and pinch-sizing a mask, and DRAW_LINE or any other value for forwarding finger
 * positions. MODE1 tracks the gesture phase: MOVE on the first finger, OPE on the second finger,
 * and NONE on up or cancel. Positions sent to the renderer have y flipped to count from the bottom
 * of the view. When touch_on is false, events are not consumed.
 */
package com.gmail.snowboylab.photohackerpro;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MyGLView extends GLSurfaceView {
	ImageView imageView;

	
	private float x0 = 0;
	private float y0 = 0;
	/**
	 * Pinch baseline: scale is computed relative to this on each two-finger move and saved back on
	 * release.
	 */
	private float scale0 = 0.1f;
	private float scale = 0f;
	private float scale0_mask = 0.5f;
	private float scale_mask = 1f;
	
	private final int SINGLE = 1;
	private final int DOUBLE = 2;
	private float mx = 0;
	private float my = 0;
	float move_x0 = 0;
	float move_y0 = 0;
	float length0 = 0;
	float length  = 0;
	float length0_mask = 0f;
	float length_mask  = 0f;
	float x_len = 0,y_len = 0;
	float x_len_mask = 0,y_len_mask = 0;
	
	public boolean touch_on = false;
	
	
	/**
	 * MODE1 uses NONE, OPE and MOVE, and MODE2 uses ZOOM, DRAW_LINE and MASK_OPE. ZOOM and OPE
	 * both equal 1, and MOVE and DRAW_LINE both equal 2.
	 */
	int MODE1 = 0;
	/**
	 * Starts at 2, the same value as DRAW_LINE.
	 */
	int MODE2 = DOUBLE;
	final int ZOOM = 1;
	final int MOVE = 2;
	final int NONE = 0;
	final int OPE = 1;
	final int DRAW_LINE = 2;
	final int MASK_OPE = 3;


	public MyGLView(Context context) {
		super(context);
		imageView = new ImageView();
		setRenderer(imageView);
		setRenderMode(RENDERMODE_WHEN_DIRTY);	// 表示更新を手動でやる
		
		// Runs after setRenderer so the renderer's scale fields are initialised and a first frame
		// is requested.
		scaleReset();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);

	}
	
	/**
	 * Resets only the pinch baseline and leaves the current zoom unchanged.
	 */
	public void scaleReset0()
	{
		this.scale0 = imageView.scale_bmp1;
	}
	
	/**
	 * Sets the zoom back to scale_bmp1 * scale_bmp_ini, clears the pan and the drag bases, and
	 * stores scale_bmp1 as the pinch baseline, which a pinch multiplies by scale_bmp_ini.
	 */
	public void scaleReset()
	{
		this.imageView.scale_bmp = this.imageView.scale_bmp1 * this.imageView.scale_bmp_ini;
		this.imageView.scale_bmp0 = this.imageView.scale_bmp;
		this.scale0 = this.imageView.scale_bmp1;
		this.scale  = this.imageView.scale_bmp1;
		this.move_x0 = this.move_y0 = this.mx = this.my = 0;
		
		Log.i("","scale_bmp RendReset:" + this.imageView.scale_bmp );
		
		this.imageView.ZOOM  = false;
		this.imageView.move_x = 0;
		this.imageView.move_y = 0;
		
		this.imageView.moveReset();

		this.requestRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(touch_on==true)
		{
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			this.MODE1 = MOVE;
			this.imageView.touch_move = false;
			x0 = event.getX();
			y0 = event.getY();
			
			if(this.MODE2 == this.MASK_OPE)
			{
				float pos_x = event.getX();
				float pos_y = imageView.view_height - event.getY();
				imageView.mx_tmp = pos_x;
				imageView.my_tmp = pos_y;
			}
			break;
		case MotionEvent.ACTION_UP:
			this.MODE1 = NONE;
			this.imageView.touch_move = false;
			// Saving the final pan offset here makes the next drag continue from where this one
			// stopped.
			move_x0 = this.imageView.move_x;
			move_y0 = this.imageView.move_y;
			if(this.MODE2 == this.ZOOM)
			{
				this.scale0 = this.scale;
				this.length0= this.length;
			}
			else if(this.MODE2 == this.MASK_OPE)
			{
				this.scale0_mask = this.scale_mask;
				this.length0_mask= this.length_mask;
				imageView.counter = 0;
				imageView.mx0 = imageView.mx;
				imageView.my0 = imageView.my;
				imageView.angle_mask_tmp = 0.f;	
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			this.imageView.touch_move = false;
			if(this.MODE2 == this.MASK_OPE)
			{
				imageView.counter = 0;
				Log.i(" ", " CANCEL");
			}
			this.MODE1 = NONE;
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			this.MODE1 = OPE;
			this.imageView.touch_move = false;
			if(this.MODE2 == this.ZOOM)
			{
				this.imageView.ZOOM = true;
				// The midpoint of the two fingers becomes the zoom centre, and their distance
				// becomes the reference for scale changes.
				x0 = (event.getX(0)+event.getX(1))/2;
				y0 = (event.getY(0)+event.getY(1))/2;
				this.imageView.middle_x   = (int)x0;
				this.imageView.middle_y   = (int)y0;
				this.imageView.middle_x0  = (int)x0;
				this.imageView.middle_y0  = (int)y0;

				x_len = event.getX(0)-event.getX(1);
				y_len = event.getY(0)-event.getY(1);
				length0 = (float)Math.sqrt(x_len*x_len+y_len*y_len);
			}
			else if(this.MODE2 == this.MASK_OPE)
			{
				x_len_mask = event.getX(0)-event.getX(1);
				y_len_mask = event.getY(0)-event.getY(1);
				length0_mask = (float)Math.sqrt(x_len_mask*x_len_mask+y_len_mask*y_len_mask);

			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			int pointerCount = event.getPointerCount();
			switch(pointerCount) {
				case SINGLE:
					switch(this.MODE2)
					{
					case ZOOM:
						switch(this.MODE1)
						{
						case OPE:
							// With one finger left after a pinch, the baseline is rebased so that
							// a new pinch starts from the current zoom.
							this.scale0 	= this.scale;
							this.length0 = this.length;
							break;
						case MOVE:
							this.imageView.ZOOM = false;

							// An image no wider than the view stays centred horizontally.
							if(imageView.bw<=imageView.view_width)
							{
								this.imageView.move_x = 0;
							}
							else{
								float temp_mx = mx;
								// Dragging left by 100 from a saved offset of 0 gives mx 100.
								mx = move_x0+(x0-event.getX());
								// A move past half the overflow plus 50 is rejected and the last
								// offset is kept. For example, bw 2000 and view_width 1000 give a
								// limit of 550.
								if(Math.abs(mx) > (float)Math.abs((imageView.bw-imageView.view_width)/2)+50)
								{
									mx = temp_mx;
									
								}
								this.imageView.move_x = (int)mx;
							}
							if(imageView.bh<=imageView.view_height)
							{
								this.imageView.move_y = 0;
							}
							else{
								float temp_my = my;
								my = move_y0+(y0-event.getY());
								if(Math.abs(my)> (float)Math.abs((imageView.bh-imageView.view_height)/2)+50)
								{
									my = temp_my;
								}
								this.imageView.move_y = (int)my;
								
							}

							break;
						}							
						break;
					case MASK_OPE:
						this.imageView.touch_move = true;
						float pos_x = event.getX();
						float pos_y = imageView.view_height - event.getY();
						imageView.setTouchXY(pos_x, pos_y);
						this.scale0_mask = this.scale_mask;
						this.length0_mask = this.length_mask;
						break;
					default:
						this.imageView.touch_move = true;
						pos_x = event.getX();
						pos_y = imageView.view_height - event.getY();
						Log.i("","scale_bmp touch:Rend"+this.imageView.scale_bmp);
						imageView.setTouchXY(pos_x, pos_y);
						break;

						}
					break;
				case DOUBLE:
					if(this.MODE2 == this.ZOOM && this.MODE1 == this.OPE)
					{
						this.imageView.touch_move = false;
						x_len = event.getX(0)-event.getX(1);
						y_len = event.getY(0)-event.getY(1);
						this.length = (float)Math.sqrt(x_len*x_len+y_len*y_len);
						float diff_length = this.length0-this.length;
						
						// Spreading the fingers from 400 to 600 apart with scale0 1.0 gives diff
						// -200 and scale 2.0, before clamping.
						this.scale = this.scale0-diff_length*0.005f;
						if(this.scale<imageView.scale_min)
						{
							this.scale = imageView.scale_min;
						}
						else if(this.scale>imageView.scale_max)
						{
							this.scale = imageView.scale_max;
						}
						this.imageView.scale_bmp = this.scale*this.imageView.scale_bmp_ini;

					}
					else if(this.MODE2 == this.MASK_OPE && this.MODE1 == this.OPE)
					{
						x_len_mask = event.getX(0)-event.getX(1);
						y_len_mask = event.getY(0)-event.getY(1);
						this.length_mask = (float)Math.sqrt(x_len_mask*x_len_mask+y_len_mask*y_len_mask);
						float diff_length = this.length0_mask-this.length_mask;
						
						// Same linear rule as the zoom, clamped to 0.1 to 10.
						this.scale_mask = this.scale0_mask-diff_length*0.005f;
						if(this.scale_mask<0.1f)
						{
							this.scale_mask = 0.1f;
						}
						else if(this.scale_mask>10.0f)
						{
							this.scale_mask = 10.0f;
						}
						this.imageView.scale_mask = this.scale_mask;
					}
					break;
				}
			break;
		}
		// In these modes every event also forwards the position, including down and up. A MASK_OPE
		// move therefore sends the same point twice.
		if(this.MODE2 == this.DRAW_LINE || this.MODE2 == this.MASK_OPE)
		{
			float pos_x = event.getX();
			float pos_y = imageView.view_height - event.getY();
			imageView.setTouchXY(pos_x, pos_y);
		}
		if(event.getAction()!=MotionEvent.ACTION_UP || event.getAction()!=MotionEvent.ACTION_CANCEL)
		{
			// With render-when-dirty mode, this request is what redraws the view after a touch.
			requestRender();
		}
		return true;}
		else {return false;}
	}
}
