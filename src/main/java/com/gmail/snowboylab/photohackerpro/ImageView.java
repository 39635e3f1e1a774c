/*
 * Shows an image being edited through an OpenGL ES 1.x renderer and holds the bitmaps that the
 * editing operations change. The loaders (setBitmap, setBitmap_fromIS, rotateBitmap,
 * reverseBitmap, editCancel) fit the image to the view and hand it to the native library. They
 * then rebuild a vertically flipped display copy and a copy padded to power-of-two size for
 * texture upload. Touches reach setTouchXY and public position fields, are converted from screen
 * to bitmap coordinates, and are drawn into a strokes layer; onDrawFrame uploads background, image
 * and the current mode's overlay into one shared texture on every frame. callCppFunction turns the
 * strokes or the floating mask into an edit through native calls and refreshes the display copies,
 * reading the view size and flip matrix that the two surface callbacks set.
 */
package com.gmail.snowboylab.photohackerpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class ImageView implements GLSurfaceView.Renderer{
	static {
		// Native library behind the Cpp* methods declared at the end of the class, loaded once
		// when the class is initialised.
		System.loadLibrary("imageview");
	}

	//mask color
	private final int mcA=170;
	/**
	 * With mcA these are the ARGB parts of the selection color used for strokes, for leaving
	 * eraser mode and for GCUT recoloring.
	 */
	private final int mcR=0;
	private final int mcG=0;
	private final int mcB=255;

	//paint	
	private Paint paint_mask;
	/**
	 * mask_paint draws strokes into the strokes layer and paint_mask draws the MASK-mode circle;
	 * both come from initPaint, and setTouchXY draws nothing until they exist.
	 */
	private Paint mask_paint;
	/**
	 * Passed to native code as the extra value of the GCUT call only.
	 */
	private int yohaku=1;

	//initial settings
	public int lineWidth=100;
	/**
	 * Taken from lineWidth when the surface is created; allReset restores lineWidth from it.
	 */
	public int lineWidth_ini;
	/**
	 * Fraction of each view side that a loaded image is fitted into, e.g. 0.4 of a 1080-wide view
	 * gives a 432-pixel box.
	 */
	public float scale_ini=0.4f;
	public float scale_min=2.0f;
	public float scale_max=10.0f;
	/**
	 * Current bitmap-to-screen scale: the drawn width is bitmap_width * scale_bmp, and touch
	 * offsets are divided by it to reach bitmap pixels.
	 */
	public float scale_bmp=2.0f;//scale change
	/**
	 * Scale at the last handled zoom frame; onDrawFrame compares it with scale_bmp to detect a
	 * change and its direction.
	 */
	public float scale_bmp0=2.0f;
	/**
	 * Zoom factor multiplied by scale_bmp_ini when an image is loaded.
	 */
	public float scale_bmp1=2.0f;
	/**
	 * Scale picked at load time: 1 if the image was shrunk to fit, otherwise the enlargement that
	 * makes it fit.
	 */
	public float scale_bmp_ini=1.0f;//ini value of scale

	/**
	 * Scale of the floating mask on top of scale_bmp; maskMoveReset sets it back to 1.
	 */
	public float scale_mask=1.0f;//mask scale
	/**
	 * Mask rotation in degrees, wrapped into 0..360 by onDrawFrame and sent to native code with
	 * the mask position.
	 */
	private float angle_mask_cpp=0;//mask angle
	/**
	 * Working image in stored orientation; native edits act on it and bmp_show is its vertical
	 * flip.
	 */
	public Bitmap bmp_base=null;//base bitmap(proces by cpp)
	/**
	 * Copy saved before each operation except COPY; editCancel restores it.
	 */
	private Bitmap bmp_base0=null;//base bitmap(don't process by cpp)
	public Bitmap bmp_bg0=null;//background image
	public Bitmap bmp_bg=null;//background image sample
	/**
	 * Display copy: bmp_base flipped through mat, the orientation strokes and masks are drawn in.
	 */
	public Bitmap bmp_show=null;//bitmap displayed
	public Bitmap bmp_show0=null;//displayed bitmap
	public Bitmap bmp_paint=null;//bimtap of paint
	public Bitmap bmp_icon=null;//icon of apps
	/**
	 * Strokes layer at padded size, drawn into through mask_canvas; callCppFunction crops it to
	 * image size as bmp_paint.
	 */
	private Bitmap bmp_paint_tmp=null;//processing image for paint
	/**
	 * bmp_show padded to power-of-two size; this is what onDrawFrame uploads as the image.
	 */
	private Bitmap bmp_show_tmp=null;//powered image
	/**
	 * Bitmap of the painted bounding box that native code fills for COPY and CUT; source of the
	 * floating mask.
	 */
	public Bitmap bmp_mask=null;//bitmap of mask(Bitmap)
	/**
	 * Rotated copy of bmp_mask_show0, rebuilt on every MASK frame.
	 */
	private Bitmap bmp_mask_show;
	/**
	 * bmp_mask flipped to display orientation, before rotation.
	 */
	private Bitmap bmp_mask_show0;
	public int 	bmp_mask_width=1;
	public int 	bmp_mask_height=1;

	//bitmap size
	public int bx=0;//x position of displayed bitmap
	public int by=0;//y position of displayed bitmap
	/**
	 * Centred position for the current size; bx and by are this shifted by the pan.
	 */
	public int bx0=0;
	public int by0=0;
	public int bw=0;		// view bitmap width
	public int bh=0;		// view bitmap height
	/**
	 * Pan offsets from the centred position; onDrawFrame subtracts move_x and adds move_y.
	 */
	public int move_x=0;//to move big image
	public int move_y=0;//to move big image
	public int bitmap_width;		// bitmap width
	public int bitmap_height;		// bitmap height
	public int mask_width;			// mask bitmap width
	public int mask_height;
	/**
	 * Mask size after rotation and the 8-pixel minimum, set by COPY, CUT, CLONING and PASTE.
	 */
	public int mask_width0;			// mask bitmap width
	public int mask_height0;
	public int view_width;			// view width
	public int view_height;			// view height

	/**
	 * Image size on screen right after loading; the zoom-out damping in onDrawFrame measures
	 * against it.
	 */
	private int bh_ini=0;//initial value
	private int bw_ini=0;

	//touch point
	public int middle_x=0;
	/**
	 * Zoom focus points read by onDrawFrame: middle_x/middle_y when zooming in,
	 * middle_x0/middle_y0 when zooming out.
	 */
	public int middle_y=0;
	public int middle_x0=0;
	public int middle_y0=0;
	/**
	 * Screen top-left of the unrotated mask box, recomputed each MASK frame; both zero means the
	 * mask was never placed.
	 */
	private float mask_x=0;//x position of mask
	private float mask_y=0;//y position of mask
	/**
	 * Mask position in bitmap coordinates sent to CppSetMaskXY during CLONING.
	 */
	private int mask_cppX=0;
	private int mask_cppY=0;
	/**
	 * Bitmap-coordinate top-left of the rotated mask, where CLONING and PASTE merge it into the
	 * image.
	 */
	private int mask_xx=0;//x position of mask(to create mask)
	private int mask_yy=0;//y position of mask(to create mask)
	/**
	 * Latest raw screen touch point, set by setTouchXY.
	 */
	private float touch_x;
	private float touch_y;
	/**
	 * Mask centre in bitmap coordinates, used to place the overlay circle.
	 */
	private float circle_x;
	private float circle_y;
	/**
	 * Previous touch point in bitmap coordinates; each stroke segment starts here.
	 */
	private float tx;
	private float ty;
	/**
	 * On-screen size of the unrotated mask.
	 */
	private float maskR_width;
	private float maskR_height;

	//counter of edit
	private int bmp_counter=0;	//count number of edit time

	//mode config
	public int MODE=1;
	/**
	 * MODE values; they share numbers with the operation codes below (DRAW_LINE and FILTER_G are
	 * both 1), but the two sets are compared against different variables.
	 */
	private final int NONE=0;
	public final int DRAW_LINE=1;
	public final int MASK=2;

	//interface used
	public boolean mask_ope=false;
	/**
	 * setTouchXY draws a segment only while this is true.
	 */
	public boolean touch_move=false;
	/**
	 * Enables the zoom recomputation in onDrawFrame.
	 */
	public boolean ZOOM=false;
	public boolean ERASER=false;
	/**
	 * Set by the loaders; until then onDrawFrame shows only the full-resolution background.
	 */
	public boolean bitmap_Available=false;

	/**
	 * Crop {x, y, width, height} for the image texture; it covers only the real bitmap area, so
	 * the power-of-two padding is never drawn.
	 */
	private int[] rect=new int[4];//rect of base
	private int[] rect_bg=new int[4];//rect of background image
	private int[] rect_bg0=new int[4];//rect of background(low)

	/**
	 * The only texture name; every layer is uploaded into it in turn right before its draw.
	 */
	private int textureId;
	/**
	 * Vertical flip (scale 1, -1) set in onSurfaceCreated, used to go between bmp_base and the
	 * display copies.
	 */
	private Matrix mat=new Matrix();
	private Matrix mat_mask=new Matrix();
	private Paint paint_aa=new Paint();

	/**
	 * Screen centre of the floating mask.
	 */
	public float mx=0;//to calc for touch move of mask
	public float my=0;//to calc for touch move of mask
	/**
	 * Mask centre when the current drag or rotation began.
	 */
	public float mx0=0;//to calc for touch move of mask
	public float my0=0;//to calc for touch move of mask
	public float mx_tmp0=0;//initial value of mask
	public float my_tmp0=0;//initial value of mask
	/**
	 * Touch reference subtracted from touch_x/touch_y while dragging the mask.
	 */
	public float mx_tmp=0;//initial value of mask
	public float my_tmp=0;//initial value of mask
	/**
	 * Frames the touch has stayed inside the mask radius; dragging starts after two.
	 */
	public int counter=0;	//counter of touch event
	/**
	 * Touch angle around the mask centre at the previous frame, in degrees; 0 counts as no
	 * previous angle.
	 */
	public float angle_mask_tmp=0;//value for calc angle of mask

	//size of 2^n
	private int pw_base=0;//powered value of width(surface)
	/**
	 * Smallest powers of two not below the view size; the background is padded to them.
	 */
	private int ph_base=0;//powered value of height(surface)
	/**
	 * Smallest powers of two not below the image size; the image and strokes textures are padded
	 * to them.
	 */
	private int pw_bitmap=0;//powered value of bitmap
	private int ph_bitmap=0;//powered value of bitmap
	private int pw_mask=0;//powered value of mask
	private int ph_mask=0;//powered value of mask


	//to draw
	private Canvas mask_canvas;
	/**
	 * One canvas, pointed at a new bitmap for each overlay circle.
	 */
	private Canvas canvas_mask=new Canvas();
	/**
	 * Undo snapshots taken since the last cancel; editCancel needs it above zero and resets it.
	 */
	public int counter_cancel=0;//the counter of paint
	private float baseWidth=0;
	private float baseHeight=0;
	/**
	 * Crops of bmp_base and bmp_paint around the painted area, made by getCraftBMP and written
	 * back by setCraftBMP.
	 */
	private Bitmap cBMP_base;
	private Bitmap cBMP_paint;

	/**
	 * makeBG runs only while this is zero, so only on the first surface change.
	 */
	int surfaceChange_counter=0;
	/**
	 * Raised for each mask made by COPY or CUT and sent to native code with the mask position.
	 */
	private int id_mask=-1;

	//mode
	public final int IMPAINT=3;
	/**
	 * Operation codes for callCppFunction's t argument.
	 */
	public final int CLONING=4;
	public final int COPY=5;
	public final int FILTER_G=1;
	public final int FILTER_B=2;
	public final int CUT=6;
	public final int GCUT=7;
	public final int INVERT=0;
	public final int PASTE=8;

	/**
	 * Crop area chosen by getCraftBMP in strokes-layer coordinates; setCraftBMP reuses it.
	 */
	private int x_min=0;
	private int y_min=0;
	private int x_max=0;
	private int y_max=0;
	private int mask_wid=0;
	private int mask_hei=0;


	/**
	 * View size from the last non-zero surface change; maskMoveReset centres the mask with it.
	 */
	int view_width0=0, view_height0=0;
	/**
	 * Full path of the last file saveImage tried to write.
	 */
	public String url_image;//save file name
	public String app_var = "";
    /**
     * Fraction of the view size used for the low-resolution background crop; 1/32 of a 1080-wide
     * view is 33 pixels.
     */
    float scale_bg0 = 1/32.0f;

	public ImageView(){
	}

	/**
	 * Copies mbitmap into the top-left of a transparent width_p x height_p ARGB_8888 bitmap, so an
	 * image with sides that are not powers of two can be uploaded, while rect crops the padding
	 * away. If that allocation runs out of memory, a same-size mutable copy is returned instead.
	 * The input is not recycled.
	 */
	private Bitmap toPowerBitmap(Bitmap mbitmap, int width_p, int height_p){
		Bitmap bmp_power = null;

		try {
			bmp_power = Bitmap.createBitmap(width_p, height_p, Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(bmp_power);
			bitmapCanvas.drawColor(Color.argb(0,0,0,0));//あらかじめ背景色を塗る
			bitmapCanvas.drawBitmap(mbitmap, 0, 0, paint_aa);
		} catch (OutOfMemoryError e) {
		}

		// Fallback after OutOfMemoryError: the original size is kept.
		if(bmp_power == null){
			bmp_power = mbitmap.copy(Bitmap.Config.ARGB_8888, true);
		}

		return bmp_power;
	};

	/**
	 * Smallest power of two at least value, e.g. 600 gives 1024 and 512 gives 512; any value of 1
	 * or less gives 1.
	 */
	private final int getPoweredSize(int value) {
		int poweredValue;
		for (poweredValue = 1; poweredValue < value; poweredValue <<= 1) {
		}
		return poweredValue;
	};
	/**
	 * Recentres the image at the current scale and drops any pan offset.
	 */
	public void moveReset(){

		bw=(int)(bitmap_width*scale_bmp);
		bh=(int)(bitmap_height*scale_bmp);

		bx0=view_width/2 - bw/2;		// initial x position of bitmap
		by0=view_height/2 - bh/2;		// initial y position of bitmap

		move_x=0;
		move_y=0;

		bx=bx0;
		by=by0;
	};

	/**
	 * Draws one frame by uploading each layer into the shared texture and drawing it with
	 * glDrawTexiOES. The order is: the low-resolution background stretched over the view, then the
	 * image at (bx, by), then the MASK overlay or the DRAW_LINE strokes. A pending zoom change is
	 * applied to bw, bh and the pan before the image is placed. With no image loaded, only the
	 * full background is drawn.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		// This clear color shows only where no layer covers the view.
		gl.glClearColor(0.5f, 0.5f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		if(bitmap_Available){
			//create bitmap of low speed
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_bg0, 0);
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect_bg0, 0);
			((GL11Ext)gl).glDrawTexiOES(0, 0, 0, view_width, view_height);

			// Runs once per scale change, because scale_bmp0 is updated right away.
			if(ZOOM && scale_bmp0!=scale_bmp){
				boolean zoom_up = true;

				if(scale_bmp0>scale_bmp)	zoom_up = false;

				scale_bmp0 = scale_bmp;
				int bw0=bw, bh0=bh;

				bw=(int)(bitmap_width*scale_bmp);
				bh=(int)(bitmap_height*scale_bmp);
				bx0=view_width/2 - bw/2;//zoomをずらしたときの〜〜
				by0=view_height/2 - bh/2;

				int dis_x=Math.abs(bw0-bw);
				int dis_y=Math.abs(bh0-bh);

				// Zoom in: the pan shifts by the size gain times the focus point's offset from the
				// view centre; a 1000-wide view, middle_x 750 and a gain of 200 give move_x += 200
				// * 0.25 = 50.
				if(zoom_up){
					float x0 = (float)middle_x/view_width;
					float y0 = (float)middle_y/view_height;
					move_x += dis_x*(x0-0.5f);
					move_y += dis_y*(y0-0.5f);
				}else{
					// Zoom out: the earlier focus point, measured against the old image, picks a
					// direction with a 20-pixel dead zone around the centre, and the pan moves
					// half the size loss that way.
					float tx_tmp=middle_x0-bx;
					float ty_tmp=middle_y0-by;

					int buf = 20;
					if(tx_tmp>=bw0/2+buf)			move_x -=(dis_x*0.5f);
					else if(tx_tmp<bw0/2-buf)		move_x +=(dis_x*0.5f);
					if(ty_tmp>=bh0/2+buf)		move_y +=(dis_y*0.5f);
					else if(ty_tmp<bh0/2-buf)	move_y -=(dis_y*0.5f);

					// Shrinks the pan as the image nears its load size: Exp = e^(1 - bw_ini/bw) -
					// 1, capped at 1. bw = bw_ini gives 0 and clears the pan; bw = 2 * bw_ini
					// gives about 0.65.
					float sX = (1 - (float)bw_ini/bw);
					float Exp = (float)(Math.exp(sX)-1);
					if(Exp>1) Exp=1;
					move_x *= Exp;
					move_y *= Exp;
				}
			}

			bx=bx0 - move_x;
			by=by0 + move_y;

			//create bitmap of high speed
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_show_tmp, 0);
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
			((GL11Ext)gl).glDrawTexiOES(bx, by, 0, bw, bh);

			// Unrotated mask size on screen: mask pixels times mask scale times display scale.
			maskR_width=mask_width*scale_mask*scale_bmp;//mask処理
			maskR_height=mask_height*scale_mask*scale_bmp;

			switch(MODE){
			case MASK:
				if(mask_ope ){
					// The rotated mask is rebuilt from the unrotated one each frame; rotation
					// enlarges the bounding box, so its size is read back below.
					Matrix matRotate=new Matrix();

					matRotate.postRotate(angle_mask_cpp);
					if(bmp_mask_show != null) bmp_mask_show.recycle();

					bmp_mask_show = Bitmap.createBitmap(bmp_mask_show0, 0, 0, mask_width, mask_height, matRotate, true);

					//to calc angles
					int mask_width_tmp = bmp_mask_show.getWidth();
					int	mask_height_tmp = bmp_mask_show.getHeight();
					float maskR_width0=mask_width_tmp*scale_mask*scale_bmp;
					float maskR_height0=mask_height_tmp*scale_mask*scale_bmp;

					// Unrotated minus rotated on-screen size; half of it shifts the rotated sprite
					// so both boxes share a centre.
					float dis_width=maskR_width-maskR_width0;
					float dis_height=maskR_height-maskR_height0;

					// Touch distance from the mask centre, compared with half the mask's diagonal.
					float dis=(float)Math.sqrt((mx-touch_x)*(mx-touch_x) + (my-touch_y)*(my-touch_y));
					float radius_mask=(float)Math.sqrt((maskR_width)*(maskR_width) + (maskR_height)*(maskR_height))/2;

					// Inside that circle the first two frames only count; after that the centre
					// follows the touch, measured from mx0/my0.
					if(dis<=radius_mask){
						if(counter < 2)	counter++;
						else{
							mx=mx0+(touch_x - mx_tmp);
							my=my0+(touch_y - my_tmp);
						}
					}
					else{
						// Outside the circle the touch turns the mask: the centre becomes the new
						// drag origin and the touch angle around it is measured. A change under 10
						// degrees is applied three times over, e.g. 30 to 25 degrees turns the
						// mask by -15, and the result is wrapped into 0..360. Bigger jumps and the
						// first measurement (previous angle 0) are not applied.
						counter=0;
						mx0=mx;
						my0=my;

						float angle_mask_tmp0= angle_mask_tmp;

						angle_mask_tmp=(float)Math.toDegrees(Math.atan2((touch_y - my), (touch_x - mx)));

						float dis_angle=angle_mask_tmp0-angle_mask_tmp;
						if(angle_mask_tmp0 != 0){
							if(Math.abs(dis_angle)<10){
								angle_mask_cpp = angle_mask_cpp - 3*dis_angle;

								if(angle_mask_cpp<=0)               angle_mask_cpp=angle_mask_cpp + 360;
								else if(angle_mask_cpp>=360) angle_mask_cpp=angle_mask_cpp - 360;
							}
						}
					}

					// Both zero means the mask was never placed, so it is centred first.
					if(mask_x==0 && mask_y==0){
						maskMoveReset();
					}
					mask_x=(int)(mx-maskR_width/2);
					mask_y=(int)(my-maskR_height/2);

					//create mask of xy position
					int mask_x0 = (int)(mask_x + 0.5f*dis_width);
					int mask_y0 = (int)(mask_y + 0.5f*dis_height);

					// Stores the rotated box's top-left in bitmap coordinates (mask_xx, mask_yy),
					// where CLONING and PASTE merge later.
					getMaskXY(0,mask_x0, mask_y0);

					// Screen to bitmap: d + (d/scale - d) reduces to d/scale, so 300 screen pixels
					// right of bx at scale 2 is bitmap x 150.
					circle_x=(mx-bx);//to calc point of touched
					circle_y=(my-by);

					float vx=circle_x/scale_bmp - circle_x;
					float vy=circle_y/scale_bmp - circle_y;

					circle_x += vx;
					circle_y += vy;

					// The circle is drawn on a transparent bitmap of padded image size and drawn
					// with the image's crop and placement, so it moves and scales with the image.
					Bitmap bmp_circle=
							Bitmap.createBitmap(pw_bitmap, ph_bitmap, Bitmap.Config.ARGB_8888);
					canvas_mask.setBitmap(bmp_circle);

					paint_mask.setStyle(Paint.Style.FILL);
					paint_mask.setColor(Color.argb(80, 0, 0, 255));
					canvas_mask.drawCircle(circle_x, circle_y, radius_mask/scale_bmp,  paint_mask);

					// Divided by scale so the ring is 10 screen pixels wide.
					paint_mask.setStrokeWidth(10/scale_bmp);
					paint_mask.setStyle(Paint.Style.STROKE);
					paint_mask.setColor(Color.argb(150, 0, 0, 255));

					canvas_mask.drawCircle(circle_x,circle_y, radius_mask/scale_bmp,  paint_mask);

					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_circle, 0);
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
					((GL11Ext)gl).glDrawTexiOES(bx, by, 0, bw, bh);

					// Temporary bitmaps are recycled right after upload, as they are rebuilt every
					// frame.
					bmp_circle.recycle();

					int m_width=bmp_mask_show.getWidth();
					int m_height=bmp_mask_show.getHeight();

					// Crops the padded mask texture to the rotated mask area.
					int rect_mask[]=new int[4];
					rect_mask[0]=0;
					rect_mask[1]=0;
					rect_mask[2]=m_width;
					rect_mask[3]=m_height;

					int mSize_w=getPoweredSize(m_width);
					int mSize_h=getPoweredSize(m_height);
					Bitmap bmp_p=toPowerBitmap(bmp_mask_show, mSize_w, mSize_h);

					GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_p, 0);
					((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect_mask, 0);
					((GL11Ext)gl).glDrawTexiOES(mask_x0, mask_y0, 0, (int)maskR_width0, (int)maskR_height0);

					bmp_p.recycle();
				}
				break;

			case DRAW_LINE://draw
				// If no strokes layer exists yet, an empty one is made.
				if(bmp_paint_tmp == null){
					bmp_paint_tmp=Bitmap.createBitmap(pw_bitmap, ph_bitmap, Bitmap.Config.ARGB_8888);
				}

				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_paint_tmp, 0);
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
						GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect, 0);
				((GL11Ext)gl).glDrawTexiOES(bx, by, 0, bw, bh);
				break;

			// NONE: only background and image.
			default://mode:0
				break;
			}//end switch

		}else{
			//background
			if(bmp_bg != null){
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp_bg, 0);
				((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, 
						GL11Ext.GL_TEXTURE_CROP_RECT_OES, rect_bg, 0);
				((GL11Ext)gl).glDrawTexiOES(0, 0, 0, view_width, view_height);
			}
		}
	}//show bitmap


	/**
	 * Restores the image saved before the last undoable operation and rebuilds sizes, positions
	 * and display copies as the loaders do. Returns false when there is no snapshot or it was
	 * already restored; counter_cancel goes back to 0, so one step is undone until another
	 * operation takes a new snapshot.
	 */
	public boolean editCancel(){
		if(bmp_base0 == null)	return false;
		if(counter_cancel == 0)	return false;
		counter_cancel = 0;

		if(bmp_base != null)	bmp_base.recycle();
		System.gc();

		bmp_base = bmp_base0.copy(Bitmap.Config.ARGB_8888, true);
		// Native side is re-initialised with the restored pixels.
		CppInitMask(bmp_base);

		bmp_counter++;

		// Derived state is rebuilt in the same order in every loader: size, crop, padded size,
		// display size, centred position, then the flipped display copy and its padded copy.
		bitmap_width=bmp_base.getWidth();//bitmapのもとのサイズを読み込み
		bitmap_height=bmp_base.getHeight();

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;	// height of bitmap base

		pw_bitmap=getPoweredSize(bitmap_width);//bitmapのpower値を計算
		ph_bitmap=getPoweredSize(bitmap_height);

		bw=(int)(bitmap_width*scale_bmp);//scaleが変化したときの〜〜
		bh=(int)(bitmap_height*scale_bmp);

		// Reference size for the zoom-out damping in onDrawFrame.
		bw_ini=bw;//初期値バックアップ
		bh_ini=bh;

		bx0=view_width/2 - bw/2;		//move by touch event
		by0=view_height/2 - bh/2;
		bx=bx0;		//x position of bitmap
		by=by0;		//y position of bitmap

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;		// height of bitmap base

		if(bmp_show != null) bmp_show.recycle();
		bmp_show = null;
		// bmp_show is bmp_base flipped vertically through mat.
		bmp_show=Bitmap.createBitmap(bmp_base, 0, 0, bitmap_width, bitmap_height, mat, true);
		bmp_show_tmp=toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);

		// Strokes made on the old image are discarded.
		clearLine();
		return true;
	}//cancel 

	/**
	 * Converts a screen point to bitmap coordinates by dividing its offset from (bx, by) by
	 * scale_bmp. With t == 1 it fills mask_cppX/Y for native code; any other t fills mask_xx/yy
	 * for merging. E.g. cx - bx = 300 at scale 2 stores 150.
	 */
	public void getMaskXY(int t,float cx, float cy){
		float tx_tmp=cx - bx;// if scale changed-----
		float ty_tmp=cy - by;

		float vx=tx_tmp/scale_bmp - tx_tmp;
		float vy=ty_tmp/scale_bmp - ty_tmp;

		tx_tmp += vx;
		ty_tmp += vy;

		if(t == 1){
			mask_cppX=(int)(tx_tmp);
			mask_cppY=(int)(ty_tmp);
			Log.i("","cpp_XY:CALL:" + mask_cppX + " " + mask_cppY);
		}else{
			mask_xx=(int)(tx_tmp);//use when making mask
			mask_yy=(int)(ty_tmp);
		}
	};

	/**
	 * Records the touch and converts it to bitmap coordinates; while touch_move is set in
	 * DRAW_LINE mode it draws into the strokes layer. It draws a segment from the previous point,
	 * or a filled circle of half the line width when ERASER is on. Returns false until initPaint
	 * and clearLine have made the paint and canvas. The previous point is updated even when
	 * nothing is drawn.
	 */
	public boolean setTouchXY(float cx,float cy){
		boolean result=true;
		touch_x=cx;
		touch_y=cy;
		
		Log.i("","scale_bmp touch:" + scale_bmp);

		if(mask_paint != null && mask_canvas != null){
			// Width in bitmap pixels that keeps lineWidth on screen: 100 at scale 2 is 50.
			mask_paint.setStrokeWidth(lineWidth/scale_bmp);

			float tx_tmp=cx - bx;// if scale changed-----
			float ty_tmp=cy - by;

			float vx=tx_tmp/scale_bmp - tx_tmp;
			float vy=ty_tmp/scale_bmp - ty_tmp;

			tx_tmp += vx;
			ty_tmp += vy;

			float tx0=tx;
			float ty0=ty;

			tx=tx_tmp;
			ty=ty_tmp;

			if(touch_move && MODE == DRAW_LINE){
				if(!ERASER){
					mask_canvas.drawLine(tx0,ty0, tx, ty, mask_paint);
				}
				else {//erase
					// Draws the transparent color set by EraserMode; with the SRC transfer mode it
					// replaces pixels, which clears them.
					mask_canvas.drawCircle(tx, ty, lineWidth/(scale_bmp*2), mask_paint);
				}
			}
		}else{
			result=false;
		}
		return result;
	};

	/**
	 * Returns a new mutable copy of bitmap_base with bitmap_child drawn at (cx, cy). Child pixels
	 * are filtered first: ex 0 keeps any with alpha above 0, ex 1 keeps only fully opaque ones,
	 * and the rest become transparent. Neither input is recycled; the filtering goes pixel by
	 * pixel over the whole child.
	 */
	public Bitmap MergeBitmap(Bitmap bitmap_base,Bitmap bitmap_child,float cx,float cy, int ex){
		Bitmap bmp=bitmap_base.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas=new Canvas(bmp);

		Bitmap bmp_c=Bitmap.createBitmap(bitmap_child.getWidth(), bitmap_child.getHeight(), Bitmap.Config.ARGB_8888);

		for(int y=0;y<bitmap_child.getHeight();y++){
			for(int x=0;x<bitmap_child.getWidth();x++){
				int color=bitmap_child.getPixel(x, y);
				int a=Color.alpha(color);
				
				if((ex==0 && a>0) || (ex==1 && a==255))				bmp_c.setPixel(x, y, color);
				else	bmp_c.setPixel(x, y, Color.argb(0, 0, 0, 0));
			}
		}

		canvas.drawBitmap(bitmap_base, 0, 0, paint_aa);
		canvas.drawBitmap(bmp_c, cx, cy, paint_aa);

		bmp_c.recycle();
		return bmp;
	};

	/**
	 * Fallback for when copy throws. The pixels go into a memory-mapped temp file on external
	 * storage, the source is recycled to free heap, and a new bitmap of the same size and config
	 * is filled from the map. The temp file is deleted in every case; if opening or mapping fails,
	 * the input bitmap is returned.
	 */
	private Bitmap convertToMutable(Bitmap bmp){
		File file = new File(Environment.getExternalStorageDirectory()+ File.separator + "temp.tmp");
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			Bitmap.Config type = bmp.getConfig();
			FileChannel channel = randomAccessFile.getChannel();
			// Row bytes times height is the full pixel buffer size.
			MappedByteBuffer map = channel.map(FileChannel.MapMode.READ_WRITE, 0, bmp.getRowBytes() * height);
			bmp.copyPixelsToBuffer(map);
			bmp.recycle();
			System.gc();
			bmp = Bitmap.createBitmap(width, height, type);
			// copyPixelsToBuffer advanced the buffer, so it is rewound before reading back.
			map.position(0);
			bmp.copyPixelsFromBuffer(map);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			file.delete();
		}
		return bmp;
	}//covert to mutable-bitmap

	/**
	 * Mirrors the image horizontally for a negative rotate, otherwise rotates it by rotate
	 * degrees, then refits it and rebuilds derived state like the loaders.
	 */
	public void rotateBitmap(int rotate){
		Matrix mat_tmp = new Matrix();
		if(rotate < 0)  mat_tmp.setScale(-1, 1);
		else	{
			mat_tmp.setScale(1, 1);
			mat_tmp.setRotate(rotate);
		}
		int w1 = bmp_base.getWidth();
		int h1 = bmp_base.getHeight();

		bmp_base = Bitmap.createBitmap(bmp_base, 0, 0, w1, h1, mat_tmp, true);

		float  w=bmp_base.getWidth(), h=bmp_base.getHeight();
		// Fit box and factor: a 1080 x 1920 view with scale_ini 0.4 gives 432 x 768; a 2000 x 1500
		// image gets min(0.216, 0.512) = 0.216.
		float  w0=view_width*scale_ini, h0=view_height*scale_ini;	
		float scale = Math.min(w0/w, h0/h);

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Larger images are resampled down and shown at scale 1; smaller ones keep their pixels
		// and are enlarged on screen by the fit factor.
		if(scale < 1){
			bmp_base=Bitmap.createBitmap(bmp_base, 0, 0, (int)w, (int)h, matrix, true);
			scale_bmp_ini=1;
		}else{
			scale_bmp_ini = scale;
		}
		scale_bmp = scale_bmp1*scale_bmp_ini;
		scale_bmp0 = scale_bmp1*scale_bmp_ini;

		System.gc();
		// CppInit is used only for the very first image; later ones use CppInitMask.
		if(bmp_counter == 0) CppInit(bmp_base);
		else 					CppInitMask(bmp_base);

		bmp_counter++;

		bitmap_width=bmp_base.getWidth();//bitmapのもとのサイズを読み込み
		bitmap_height=bmp_base.getHeight();

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;	// height of bitmap base

		pw_bitmap=getPoweredSize(bitmap_width);//bitmapのpower値を計算
		ph_bitmap=getPoweredSize(bitmap_height);

		bw=(int)(bitmap_width*scale_bmp);//scaleが変化したときの〜〜
		bh=(int)(bitmap_height*scale_bmp);

		bw_ini=bw;//初期値バックアップ
		bh_ini=bh;

		bx0=view_width/2 - bw/2;		//move by touch event
		by0=view_height/2 - bh/2;
		bx=bx0;		//x position of bitmap
		by=by0;		//y position of bitmap

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;		// height of bitmap base

		if(bmp_show != null) bmp_show.recycle();
		bmp_show = null;
		bmp_show=Bitmap.createBitmap(bmp_base, 0, 0, bitmap_width, bitmap_height, mat, true);
		bmp_show_tmp=toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);

		clearLine();

	}

	/**
	 * Flips the working image vertically, refits it, and rebuilds derived state. The local mat
	 * shadows the field but holds the same (1, -1) flip, so bmp_show is made below as in the other
	 * loaders.
	 */
	public void reverseBitmap(){
		int w1 = bmp_base.getWidth();
		int h1 = bmp_base.getHeight();

		Matrix mat=new Matrix();
		mat.setScale(1, -1);

		Log.i("" ," w1:" + w1 + " h1:" + h1);
		Bitmap bmp = Bitmap.createBitmap(bmp_base, 0, 0, w1, h1, mat, true);

		float  w=bmp.getWidth(), h=bmp.getHeight();
		float  w0=view_width*scale_ini, h0=view_height*scale_ini;	
		float scale = Math.min(w0/w, h0/h);

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		if(scale < 1){
			bmp=Bitmap.createBitmap(bmp, 0, 0, (int)w, (int)h, matrix, true);
			scale_bmp_ini=1;
		}else{
			scale_bmp_ini = scale;
		}
		scale_bmp = scale_bmp1*scale_bmp_ini;
		scale_bmp0 = scale_bmp1*scale_bmp_ini;

		if(bmp_base != null) bmp_base.recycle();
		// A mutable copy replaces the old base and the intermediate is released.
		bmp_base = bmp.copy(Bitmap.Config.ARGB_8888, true); 
		bmp.recycle();

		System.gc();

		if(bmp_counter == 0) CppInit(bmp_base);
		else 					CppInitMask(bmp_base);

		bmp_counter++;

		bitmap_width=bmp_base.getWidth();//bitmapのもとのサイズを読み込み
		bitmap_height=bmp_base.getHeight();

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;	// height of bitmap base

		pw_bitmap=getPoweredSize(bitmap_width);//bitmapのpower値を計算
		ph_bitmap=getPoweredSize(bitmap_height);

		bw=(int)(bitmap_width*scale_bmp);//scaleが変化したときの〜〜
		bh=(int)(bitmap_height*scale_bmp);

		bw_ini=bw;//初期値バックアップ
		bh_ini=bh;

		bx0=view_width/2 - bw/2;		//move by touch event
		by0=view_height/2 - bh/2;
		bx=bx0;		//x position of bitmap
		by=by0;		//y position of bitmap

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;		// height of bitmap base

		if(bmp_show != null) bmp_show.recycle();
		bmp_show = null;
		bmp_show=Bitmap.createBitmap(bmp_base, 0, 0, bitmap_width, bitmap_height, mat, true);
		bmp_show_tmp=toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);

		clearLine();
	}

	/**
	 * Loads a new image from _bmp, or from imagePath when _bmp is null, fits it and makes it the
	 * working image. A passed bitmap is recycled here, so the caller must not use it afterwards.
	 * Returns false only when decoding gives no bitmap.
	 */
	public boolean setBitmap(String imagePath, Bitmap _bmp){
		Bitmap bmp_tmp = _bmp;
		float w0=view_width*scale_ini, h0=view_height*scale_ini;		// ini size of bitmap(scale_ini)

		if(bmp_tmp == null){
			// Reads the bounds first, then picks a sample size that brings each side near the fit
			// box: a 4000 side with a 432 box gives (int)9.26 + 1 = 10; a side smaller than the
			// box gives 1.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath,opt);
			float w1=opt.outWidth;
			float h1=opt.outHeight;

			float scaleW=(int)(w1/w0)+1;
			float scaleH=(int)(h1/h0)+1;
			int sampleSize = (int)Math.max(scaleW,scaleH);

			opt.inSampleSize = sampleSize;
			opt.inJustDecodeBounds = false;
			bmp_tmp=BitmapFactory.decodeFile(imagePath,opt);
		}
		if(bmp_tmp==null) return false;
		if(bmp_base != null){
			bmp_base.recycle();
			bmp_base = null;
		}

		// Canvas drawing into bmp_base (setCraftBMP) needs a mutable bitmap; convertToMutable is
		// used if copying throws.
		try {
			bmp_base=bmp_tmp.copy(Bitmap.Config.ARGB_8888, true);			
		} catch (Exception e) {
			bmp_base = convertToMutable(bmp_tmp);
		}
		bmp_tmp.recycle();

		float  w=bmp_base.getWidth(), h=bmp_base.getHeight();
		float scale = Math.min(w0/w, h0/h);

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		if(scale < 1){
			bmp_base=Bitmap.createBitmap(bmp_base, 0, 0, (int)w, (int)h, matrix, true);
			scale_bmp_ini=1;
		}else{
			scale_bmp_ini = scale;
		}
		scale_bmp = scale_bmp1*scale_bmp_ini;
		scale_bmp0 = scale_bmp1*scale_bmp_ini;

		if(bmp_counter == 0) CppInit(bmp_base);
		else 					CppInitMask(bmp_base);

		bmp_counter++;

		bitmap_width=bmp_base.getWidth();
		bitmap_height=bmp_base.getHeight();

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;	// height of bitmap base

		pw_bitmap=getPoweredSize(bitmap_width);
		ph_bitmap=getPoweredSize(bitmap_height);

		bw=(int)(bitmap_width*scale_bmp);
		bh=(int)(bitmap_height*scale_bmp);

		bw_ini=bw;
		bh_ini=bh;

		bx0=view_width/2 - bw/2;		//move by touch event
		by0=view_height/2 - bh/2;
		bx=bx0;		//x position of bitmap
		by=by0;		//y position of bitmap

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;		// height of bitmap base

		if(bmp_show != null)  bmp_show.recycle();
		bmp_show = null;
		bmp_show=Bitmap.createBitmap(bmp_base, 0, 0, bitmap_width, bitmap_height, mat, true);
		bmp_show_tmp=toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);

		// Turns on image drawing in onDrawFrame.
		bitmap_Available=true;
		clearLine();

		return true;
	}	

	/**
	 * Same as setBitmap but decodes from streams: is is read only for the bounds and is1 for the
	 * pixels, so both must supply the same image. Neither stream is closed here, and no bitmap is
	 * recycled for the caller.
	 */
	public boolean setBitmap_fromIS(InputStream is,InputStream is1){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is,null,opt);
		float w1=opt.outWidth;
		float h1=opt.outHeight;

		float w0=view_width*scale_ini, h0=view_height*scale_ini;

		float scaleW=(int)(w1/w0)+1;
		float scaleH=(int)(h1/h0)+1;
		int sampleSize = (int)Math.max(scaleW,scaleH);

		opt.inSampleSize = sampleSize;
		opt.inJustDecodeBounds = false;
		Bitmap bmp_tmp = BitmapFactory.decodeStream(is1,null,opt);

		if(bmp_tmp==null) return false;
		if(bmp_base != null){
			bmp_base.recycle();
			bmp_base = null;
		}

		try {
			bmp_base=bmp_tmp.copy(Bitmap.Config.ARGB_8888, true);			
		} catch (Exception e) {
			bmp_base = convertToMutable(bmp_tmp);
		}
		bmp_tmp.recycle();

		float  w=bmp_base.getWidth(), h=bmp_base.getHeight();
		float  scale = Math.min(w0/w, h0/h);

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		if(scale < 1){
			bmp_base=Bitmap.createBitmap(bmp_base, 0, 0, (int)w, (int)h, matrix, true);
			scale_bmp_ini=1;
		}else{
			scale_bmp_ini = scale;
		}
		scale_bmp = scale_bmp1*scale_bmp_ini;
		scale_bmp0 = scale_bmp1*scale_bmp_ini;

		if(bmp_counter == 0) CppInit(bmp_base);
		else 								 CppInitMask(bmp_base);

		bmp_counter++;

		bitmap_width=bmp_base.getWidth();
		bitmap_height=bmp_base.getHeight();

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;	// height of bitmap base

		pw_bitmap=getPoweredSize(bitmap_width);
		ph_bitmap=getPoweredSize(bitmap_height);

		bw=(int)(bitmap_width*scale_bmp);
		bh=(int)(bitmap_height*scale_bmp);

		bw_ini=bw;
		bh_ini=bh;

		bx0=view_width/2 - bw/2;		//move by touch event
		by0=view_height/2 - bh/2;
		bx=bx0;		//x position of bitmap
		by=by0;		//y position of bitmap

		rect[0]=0;		// x of bitmap base 
		rect[1]=0;		// y of bitmap base
		rect[2]=bitmap_width;		// width of bitmap base
		rect[3]=bitmap_height;		// height of bitmap base

		if(bmp_show != null) bmp_show.recycle();
		bmp_show = null;
		bmp_show=Bitmap.createBitmap(bmp_base, 0, 0, bitmap_width, bitmap_height, mat, true);
		bmp_show_tmp=toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);
		bitmap_Available=true;
		clearLine();

		System.gc();
		return true;
	}

	/**
	 * Replaces the strokes layer with an empty transparent one of padded image size and points
	 * mask_canvas at it. Needs pw_bitmap and ph_bitmap from a loaded image, as a bitmap cannot
	 * have zero size.
	 */
	public void clearLine(){
		if(bmp_paint_tmp != null)   bmp_paint_tmp.recycle();
		bmp_paint_tmp = Bitmap.createBitmap(pw_bitmap, ph_bitmap, Bitmap.Config.ARGB_8888);
		mask_canvas = new Canvas(bmp_paint_tmp);
	}

	/**
	 * Clears pan, line width and mask display, and switches to NONE so onDrawFrame draws no
	 * overlay.
	 */
	public void allReset(){
		move_x=0;
		move_y=0;

		lineWidth = lineWidth_ini;
		if(bmp_paint != null) bmp_paint.recycle();
		bmp_paint = null;
		if(bmp_mask_show != null) bmp_mask_show.recycle();
		bmp_mask_show = null;
		System.gc();

		MODE = NONE;
	}
	
	/**
	 * Stores the new view size with its padded sizes and crops, then sets up GL: viewport, alpha
	 * blending, and the shared texture bound and enabled. A zero width or height leaves the stored
	 * sizes as they were. The background is built only on the first call, from bmp_icon, which
	 * must be set by then.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if(width == 0 || height == 0) ;//nothing
		else{
			view_width0=width;//to create back ground image
			view_height0=height;

			view_width=width;// create of displayed image
			view_height=height;

			pw_base=getPoweredSize(view_width);
			ph_base=getPoweredSize(view_height);

			rect_bg[0]=0;		// x of base for background image
			rect_bg[1]=0;		// y of base
			rect_bg[2]=view_width;		// width of bitmap base
			rect_bg[3]=view_height;		// height of bitmap base

			rect_bg0[0]=0;
			rect_bg0[1]=0;
			// Crop of the padded low-resolution background; a 1080 x 1920 view gives 33 x 60.
			rect_bg0[2]=(int)(view_width*scale_bg0);
			rect_bg0[3]=(int)(view_height*scale_bg0);
		}

		Log.i("","w: surface changed:" + view_width + " " + view_height);

		// glDrawTexiOES draws in window coordinates, so the projection set here does not place the
		// textures.
		gl.glViewport(0, 0, view_width, view_height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		GLU.gluOrtho2D(gl, 0.0f, width, height, 0.0f);			//2D mode
		gl.glLoadIdentity();//reset

		gl.glEnable(GL10.GL_BLEND);//for alpha

		// Source-alpha blending lets the image show through transparent parts of strokes, circle
		// and mask.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glActiveTexture(GL10.GL_TEXTURE0);//bind
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		if(paint_mask == null || mask_paint == null) initPaint();

		if(surfaceChange_counter == 0)	makeBG(bmp_icon);

		surfaceChange_counter++;
	}
	
	/**
	 * Switches the stroke color between transparent, which erases under the SRC transfer mode, and
	 * the mask color.
	 */
	public void EraserMode(boolean eraser_on){
		ERASER=eraser_on;
		if(mask_paint != null){
			if(eraser_on){
				mask_paint.setColor(Color.argb(0, 0, 0, 0));
			}
			else{
				mask_paint.setColor(Color.argb(mcA, mcR, mcG, mcB));
			}
		}
	}

	/**
	 * Applies operation t with the strokes as selection, or with the floating mask for CLONING and
	 * PASTE. Returns 0 when done or when there is no image, 1 when nothing is painted, 2 for
	 * CLONING or PASTE outside MASK mode, and 3 for no strokes layer, a recycled mask or out of
	 * memory. Except for COPY, bmp_base is first saved to bmp_base0 for editCancel. Afterwards
	 * bmp_show and its padded copy are rebuilt.
	 */
	public int callCppFunction(int t){
        try {

            if(bmp_base == null) return 0;
            // Native side is re-initialised with the current image before any snapshot or mask
            // input.
            CppInitMask(bmp_base);

            long start_time = System.currentTimeMillis();
            if(t != COPY && !bmp_base.isRecycled()){
                bmp_base0 = bmp_base.copy(Bitmap.Config.ARGB_8888, true);
                counter_cancel++;
            }

            // The old snapshot is recycled, so the check below always rebuilds bmp_paint from the
            // strokes layer, cropped from padded to image size.
            if(bmp_paint != null) bmp_paint.recycle();
            if(bmp_paint_tmp == null) return 3;
            if(bmp_paint == null || bmp_paint.isRecycled())
                bmp_paint = Bitmap.createBitmap(bmp_paint_tmp, 0, 0, bitmap_width, bitmap_height);

            // CLONING: the strokes go in as mask, the mask position goes to native code in bitmap
            // coordinates, and a copy of bmp_mask is processed natively. The result is flipped to
            // display orientation, rotated and scaled, then merged into bmp_show keeping only
            // opaque pixels. bmp_base is rebuilt from bmp_show by flipping back.
            if(t == CLONING){
                if(MODE != MASK) return 2;

                CppCallFunction(bmp_paint,-1,0);//input mask

                getMaskXY(1, mask_x, mask_y);//get position of mask

                CppSetMaskXY(mask_cppX, mask_cppY, angle_mask_cpp, scale_mask, id_mask);//angle oF mask calc

                //bmp_mask copy
                if(bmp_mask.isRecycled()){
                    Log.i("","catch out of memory error");
                    return 3;
                }
                Bitmap bmp_mask_tmp = bmp_mask.copy(Bitmap.Config.ARGB_8888, false);
                CppCallFunction(bmp_mask_tmp, t, 0);

                Bitmap bmp_child =Bitmap.createBitmap(bmp_mask_tmp, 0, 0, mask_width, mask_height,mat,true);

                if(bmp_mask_tmp != null) bmp_mask_tmp.recycle();
                Matrix matRotate = new Matrix();
                matRotate.postRotate(angle_mask_cpp);
                bmp_child = Bitmap.createBitmap(bmp_child, 0, 0, mask_width, mask_height, matRotate, true);

                mask_width0=bmp_child.getWidth();
                mask_height0=bmp_child.getHeight();
                // Rotated sides under 8 pixels are raised to 8 and the mask scale goes back to 1.
                if(mask_width0<8) {
                    mask_width0=8;
                    scale_mask=1.0f;
                }
                if(mask_height0<8){
                    mask_height0=8;
                    scale_mask=1.0f;
                }

                Matrix matrix_tmp = new Matrix();
                matrix_tmp.postScale(scale_mask, scale_mask);

                Log.i("","mask_width0:" + mask_width0 +" ," + mask_height0 + "  mask_width:" + mask_width+ ", " + mask_height);
                bmp_child = Bitmap.createBitmap(bmp_child, 0, 0, mask_width0, mask_height0, matrix_tmp, true);

                // If bmp_show was recycled, it is rebuilt from bmp_base first.
                if(bmp_show.isRecycled()) bmp_show = Bitmap.createBitmap(bmp_base, 0,0,bitmap_width,bitmap_height,mat,true);

                bmp_show = MergeBitmap(bmp_show, bmp_child, mask_xx, mask_yy, 1);
                bmp_show_tmp = toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);

                bmp_child.recycle();
                if(bmp_base != null) bmp_base.recycle();
                bmp_base = null;
                bmp_base = Bitmap.createBitmap(bmp_show, 0, 0, bitmap_width, bitmap_height, mat, true);

                // Native side gets the edited base.
                CppUpdata(bmp_base);
                System.gc();

                // After use the mask goes back to the view centre with angle 0 and scale 1.
                maskMoveReset();
                return 0;
            }

            // PASTE: like CLONING without native processing; bmp_mask itself is transformed and
            // merged, keeping every pixel with alpha above 0.
            if(t == PASTE){
                if(MODE != MASK) return 2;
                Bitmap bmp_child =Bitmap.createBitmap(bmp_mask, 0, 0, mask_width, mask_height,mat,true);
                Matrix matRotate = new Matrix();
                matRotate.postRotate(angle_mask_cpp);
                bmp_child = Bitmap.createBitmap(bmp_child, 0, 0, mask_width, mask_height, matRotate, true);
                mask_width0=bmp_child.getWidth();
                mask_height0=bmp_child.getHeight();
                if(mask_width0<8) {
                    mask_width0=8;
                    scale_mask=1.0f;
                }
                if(mask_height0<8){
                    mask_height0=8;
                    scale_mask=1.0f;
                }
                Matrix matrix_tmp = new Matrix();
                matrix_tmp.postScale(scale_mask, scale_mask);
                Log.i("","mask_width0:" + mask_width0 +" ," + mask_height0 + "  mask_width:" + mask_width+ ", " + mask_height);
                bmp_child = Bitmap.createBitmap(bmp_child, 0, 0, mask_width0, mask_height0, matrix_tmp, true);
                bmp_show = MergeBitmap(bmp_show, bmp_child, mask_xx, mask_yy,0);
                bmp_show_tmp =toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);
                bmp_child.recycle();

                if(bmp_base != null)bmp_base.recycle();
                bmp_base = null;
                bmp_base = Bitmap.createBitmap(bmp_show,0,0,bitmap_width,bitmap_height,mat,true);
                CppUpdata(bmp_base);
                System.gc();
                maskMoveReset();
                return 0;
            }

            // Stroke-based operations: the mask is recentred, and nothing is done unless at least
            // one stroke pixel is visible.
            maskMoveReset();
            if(bmp_paint.isRecycled() || !checkPaint(bmp_paint)) return 1;
            switch(t){
                // Filters run natively on the whole base with the strokes as mask.
                case FILTER_G:
                case FILTER_B:
                    CppCallFunction(bmp_paint,-1,0);//input mask

                    CppCallFunction(bmp_base,t,0);
                    bmp_show.recycle();
                    bmp_show=Bitmap.createBitmap(bmp_base, 0,0,bitmap_width,bitmap_height,mat,true);
                    clearLine();
                    break;
                // Inpainting works on a crop 1.2 times the painted box; setCraftBMP writes the
                // result back into bmp_base.
                case IMPAINT:
                    getCraftBMP(1.2f);
                    CppInitMask(cBMP_base);

                    CppCallFunction(cBMP_paint,-1,0);//input mask

                    CppCallFunction(cBMP_base,t,0);
                    setCraftBMP();

                    bmp_show.recycle();
                    bmp_show=Bitmap.createBitmap(bmp_base, 0,0,bitmap_width,bitmap_height,mat,true);
                    clearLine();
                    break;
                // COPY takes a new mask id, sizes bmp_mask to the painted box and switches to MASK
                // mode; native code fills bmp_mask, and its flipped copy becomes the floating
                // mask.
                case COPY:
                    CppCallFunction(bmp_paint,-1,0);//input mask
                    id_mask++;
                    CppSetMaskXY(0,0,0.0f,0.0f, id_mask);
                    if(makeMask()){
                        CppCallFunction(bmp_mask,t,0);
                        if(bmp_mask_show != null) bmp_mask_show.recycle();
                        bmp_mask_width=bmp_mask.getWidth();
                        bmp_mask_height=bmp_mask.getHeight();
                        bmp_mask_show0=Bitmap.createBitmap(bmp_mask, 0, 0, mask_width, mask_height,mat,true);
                        mask_width0=bmp_mask_show0.getWidth();
                        mask_height0=bmp_mask_show0.getHeight();
                    }else{
                        Log.i("","error:Making Mask");
                    }
                    clearLine();
                    break;
                // CUT saves the unedited base and strokes, fills the painted area as IMPAINT does,
                // then re-initialises native code with the saved base so the mask comes from the
                // original pixels. The local bmp_paint_tmp shadows the field, so the strokes layer
                // is left alone here.
                case CUT: {
                    Bitmap bmp_base_copy=bmp_base.copy(Bitmap.Config.ARGB_8888, true);
                    Bitmap bmp_paint_tmp=bmp_paint.copy(Bitmap.Config.ARGB_8888, true);

                    getCraftBMP(1.2f);//create image
                    CppInitMask(cBMP_base);

                    CppCallFunction(cBMP_paint,-1,0);//input mask
                    CppCallFunction(cBMP_base,IMPAINT,0);

                    setCraftBMP();
                    bmp_show.recycle();
                    bmp_show=Bitmap.createBitmap(bmp_base,0,0,bitmap_width,bitmap_height,mat,true);

                    CppInitMask(bmp_base_copy);//input mask
                    CppCallFunction(bmp_paint_tmp,-1,0);

                    id_mask++;
                    CppSetMaskXY(0,0,0.0f, 0.0f, id_mask);

                    if(makeMask()){
                        CppCallFunction(bmp_mask,COPY,0);
                        if(bmp_mask_show0 != null) bmp_mask_show0.recycle();

                        bmp_mask_show0=Bitmap.createBitmap(bmp_mask, 0, 0, mask_width, mask_height,mat,true);

                        mask_width0=bmp_mask_show0.getWidth();
                        mask_height0=bmp_mask_show0.getHeight();
                    }

                    bmp_paint_tmp.recycle();
                    bmp_base_copy.recycle();
                    clearLine();
                    break;
                }
                // GCUT works natively on a 1.4x crop of the strokes, with yohaku as extra value.
                // The result replaces the strokes: visible pixels are recoloured to the mask color
                // and copied into a new padded strokes layer that mask_canvas then targets.
                case GCUT:
                    getCraftBMP(1.4f);//create image
                    CppInitMask(cBMP_base);
                    CppCallFunction(cBMP_paint,-1,0);//input mask
                    CppCallFunction(cBMP_paint,GCUT,yohaku);
                    setCraftBMP();

                    if(changePaintColor(bmp_paint)){
                        Bitmap bmp_tmp=Bitmap.createBitmap(bmp_paint, 0, 0, bitmap_width, bitmap_height,mat,true);
                        bmp_paint_tmp = Bitmap.createBitmap(pw_bitmap, ph_bitmap, Bitmap.Config.ARGB_8888);
                        Canvas canvas_tmp = new Canvas(bmp_paint_tmp);
                        canvas_tmp.drawBitmap(bmp_tmp, 0, 0, paint_aa);
                        mask_canvas = new Canvas(bmp_paint_tmp);
                        bmp_tmp.recycle();
                    }
                    break;
                default://other
                    CppCallFunction(bmp_paint,-1,0);//input mask
                    CppCallFunction(bmp_base,t,0);
                    bmp_show.recycle();
                    bmp_show=Bitmap.createBitmap(bmp_base,0,0,bitmap_width,bitmap_height,mat,true);
                    clearLine();
                    break;
            }
            // The padded display copy is rebuilt from the updated bmp_show.
            if(bmp_show_tmp != null) bmp_show_tmp.recycle();
            if(bmp_show_tmp.isRecycled()) bmp_show_tmp=toPowerBitmap(bmp_show, pw_bitmap, ph_bitmap);
            long end_time = System.currentTimeMillis();
            Log.i("", " process: " + t + "  Time:" + (end_time - start_time)*0.001f);
        } catch (OutOfMemoryError e) {
            return 3;
        }

        return 0;
	}

	/**
	 * True at the first pixel with alpha above 0; false for null, recycled or fully transparent
	 * bitmaps, which cost a full scan.
	 */
	private boolean checkPaint(Bitmap bitmap){
		boolean exist=false;

		if(bitmap == null || bitmap.isRecycled()) ;
		else{
			for(int y=0;y<bitmap.getHeight();y++){
				for(int x=0;x<bitmap.getWidth();x++){
					if(Color.alpha(bitmap.getPixel(x, y)) >0)	{
						return true;
					}
				}
			}
		}
		return exist;
	}

	/**
	 * Sets every visible pixel of bmp_paint to the mask color. The loop bounds come from bitmap,
	 * which the one caller passes as bmp_paint itself. Returns false when bmp_paint is missing or
	 * recycled.
	 */
	private boolean  changePaintColor(Bitmap bitmap){
		boolean result=false;
		if(bmp_paint != null && !bmp_paint.isRecycled()){
			int color_paint = Color.argb(mcA,mcR,mcG,mcB);
			for(int y=0;y<bitmap.getHeight();y++){
				for(int x=0;x<bitmap.getWidth();x++){
					if(Color.alpha(bmp_paint.getPixel(x, y)) >0)
						bmp_paint.setPixel(x, y, color_paint);
				}
			}
		result=true;
		}
		return result;
	}


	/**
	 * Allocates an empty bmp_mask the size of the painted box in bmp_paint, at least 8 x 8, then
	 * sets MODE to MASK and recentres the mask. The bounds are locals shadowing the crop fields,
	 * so getCraftBMP's area is untouched. With nothing painted, the raw width is negative, e.g. 0
	 * - 500 + 1 = -499, and the clamp makes it 8.
	 */
	private boolean makeMask(){
		int x_min=bitmap_width;
		int y_min=bitmap_height;
		int x_max=0;
		int y_max=0;

		for(int y=0;y<bitmap_height;y++){
			for(int x=0;x<bitmap_width;x++){
				if(Color.alpha(bmp_paint.getPixel(x, y)) >0){
					x_min=Math.min(x_min, x);
					x_max=Math.max(x_max, x);
					y_min=Math.min(y_min, y);
					y_max=Math.max(y_max, y);
				}
			}
		}

		mask_width=x_max-x_min+1;
		mask_height=y_max-y_min+1;

		if(mask_width<8)	mask_width=8;
		if(mask_height<8)  mask_height=8;

		if(bmp_mask != null){
			bmp_mask.recycle();
			bmp_mask=null;
		}
		if(mask_width>0 && mask_height>0){
			bmp_mask=Bitmap.createBitmap(mask_width , mask_height, Bitmap.Config.ARGB_8888);
			MODE=MASK;
			maskMoveReset();
			return true;
		}
		return false;
	}

	/**
	 * Finds the painted box, enlarges it by range around its centre, limits it to the image size
	 * and shifts it inside the image. It then copies that area of bmp_base and bmp_paint into
	 * cBMP_base and cBMP_paint. E.g. painted x 100..199 with range 1.2 gives width 120 and x
	 * 90..210. Returns false when nothing is painted, since the sizes are then not positive.
	 */
	private boolean getCraftBMP(float range){
		if(bmp_paint == null || bmp_paint.isRecycled()) return false;

		x_min=bitmap_width;
		y_min=bitmap_height;
		x_max=0;
		y_max=0; //Size of craft area
		for(int y=0;y<bitmap_height;y++){
			for(int x=0;x<bitmap_width;x++){
				if(Color.alpha(bmp_paint.getPixel(x, y)) >0){
					x_min=Math.min(x_min, x);
					x_max=Math.max(x_max, x);
					y_min=Math.min(y_min, y);
					y_max=Math.max(y_max, y);
				}
			}
		}

		int mask_w0=x_max-x_min+1;
		int mask_h0=y_max-y_min+1;

		mask_wid=(int)(mask_w0*range);
		mask_hei=(int)(mask_h0*range);

		x_min=x_min-(mask_wid-mask_w0)/2;
		y_min=y_min-(mask_hei-mask_h0)/2;
		x_max=x_min+mask_wid;
		y_max=y_min+mask_hei;

		// The size is clamped after the ends were set; the edge checks below recompute the ends
		// from the clamped size.
		if(mask_wid>bitmap_width) mask_wid=bitmap_width;
		if(mask_hei>bitmap_height) mask_hei=bitmap_height; 

		if(x_min<0){
			x_min=0;
			x_max=mask_wid;
		}
		if(x_max>bitmap_width){
			x_min=bitmap_width-mask_wid;
			x_max=bitmap_width;
		}

		if(y_min<0){
			y_min=0;
			y_max=mask_hei;
		}
		if(y_max>bitmap_height){
			y_min=bitmap_height-mask_hei;
			y_max=bitmap_height;
		}

		if(mask_wid>0 && mask_hei>0){

			// The base area uses mirrored rows (bitmap_height - y) because the strokes layer is in
			// display orientation, the vertical flip of bmp_base; the strokes area uses rows as
			// they are.
			Rect rect_from=new Rect(x_min , bitmap_height-y_max, x_max , bitmap_height-y_min);//開始位置を終了位置
			Rect rect_from_p=new Rect(x_min , y_min, x_max , y_max);//開始位置を終了位置
			Rect rect_to=new Rect(0,0,mask_wid,mask_hei);

			cBMP_base = Bitmap.createBitmap(mask_wid, mask_hei, Bitmap.Config.ARGB_8888);
			Canvas canvas_base = new Canvas(cBMP_base);
			canvas_base.drawBitmap(bmp_base, rect_from, rect_to, paint_aa);

			cBMP_paint = Bitmap.createBitmap(mask_wid, mask_hei, Bitmap.Config.ARGB_8888);//paint
			Canvas canvas_paint = new Canvas(cBMP_paint);
			canvas_paint.drawBitmap(bmp_paint, rect_from_p, rect_to, paint_aa);

			return true;
		}else{
			return false;
		}
	}

	/**
	 * Draws the processed crop back into bmp_base where it came from (mirrored rows) and rebuilds
	 * bmp_paint at full size holding only the processed strokes crop at that spot. Returns false
	 * and changes nothing when mask_wid or mask_hei is not positive.
	 */
	public boolean setCraftBMP(){
		if(mask_wid>0 && mask_hei>0){
			Canvas canvas_base = new Canvas(bmp_base);
			canvas_base.drawBitmap(cBMP_base, x_min, bitmap_height-y_max, paint_aa);

			if(bmp_paint != null) bmp_paint.recycle();
			bmp_paint = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.ARGB_8888);
			Canvas canvas_paint = new Canvas(bmp_paint);
			canvas_paint.drawBitmap(cBMP_paint, x_min, bitmap_height-y_max, paint_aa);
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Centres the mask in the view with angle 0 and scale 1; mx0/my0 become that centre so the
	 * next drag starts from it.
	 */
	public void maskMoveReset(){
		angle_mask_cpp = 0;	
		scale_mask = 1;

		mx = view_width0/2;//init-pos0
		my = view_height0/2;
		mx0 = mx;//last value
		my0 = my;
	}
	
	/**
	 * Creates the one texture every layer shares, with nearest filtering when shrunk, linear when
	 * enlarged and edges clamped. Also sets the vertical flip in mat that the loaders use.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		paint_aa.setAntiAlias(true);

		gl.glClearColorx(0, 0, 0, 1);
		gl.glShadeModel(GL10.GL_FLAT);

		int[] textures = new int[1];

		gl.glGenTextures(1, textures, 0);
		textureId=textures[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);
		mat.setScale(1, -1);

		lineWidth_ini = lineWidth;

		if(paint_mask == null || mask_paint == null)  initPaint();
	}
	
	/**
	 * paint_mask draws the overlay circle; mask_paint draws strokes with round caps and the SRC
	 * transfer mode, so a stroke replaces pixels instead of blending with them.
	 */
	private void initPaint(){
		paint_mask=new Paint();
		paint_mask.setAntiAlias(true);

		mask_paint=new Paint();
		mask_paint.setAntiAlias(true);
		mask_paint.setColor(Color.argb(mcA, mcR, mcG, mcB));
		mask_paint.setStrokeWidth(30);
		mask_paint.setStrokeCap(Paint.Cap.ROUND);
		mask_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		lineWidth_ini = lineWidth;
		// Width in bitmap pixels; setTouchXY recomputes it on each touch.
		mask_paint.setStrokeWidth(lineWidth/scale_bmp);
	}

	/**
	 * Builds the idle background at view size: two vertical gradients split at 40% of the height,
	 * bmp_icon scaled to 40% of the view width and centred, and a caption at the bottom right. The
	 * 1/8-scale copy in bmp_bg0 is taken before icon and caption are drawn, so it holds only the
	 * gradients. Both are flipped and padded to power-of-two size; bitmap must not be null.
	 */
	private boolean makeBG(Bitmap bitmap){
		bmp_bg = Bitmap.createBitmap(view_width, view_height, Bitmap.Config.ARGB_8888);

		Paint text_paint=new Paint();
		text_paint.setAntiAlias(true);
		text_paint.setColor(Color.argb(255,0 ,255,255));

		Canvas bg_canvas = new Canvas(bmp_bg);
		String str="Photo Hacker ver." + app_var + " ";

		text_paint.setTextSize(view_width/25);
		float textWidth = text_paint.measureText(str);

		float rate=0.4f;
		GradientDrawable mGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF000AAA,0xFF000000});
		mGradient.setBounds(new Rect(0,0,view_width,(int)(view_height*rate)));
		mGradient.draw(bg_canvas);

		GradientDrawable mGradient1 = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF000000,0xFF000AAA});
		mGradient1.setBounds(new Rect(0,(int)(view_height*rate),view_width,view_height));
		mGradient1.draw(bg_canvas);

		// Locals shadow the view_width0/view_height0 fields; here they are the view size times
		// scale_bg0.
		int view_width0=(int)(view_width*scale_bg0);
		int view_height0=(int)(view_height*scale_bg0);

		Matrix matrix0 = new Matrix();
		float scale0 = 0.125f;
		matrix0.postScale(scale0, scale0);
		bmp_bg0=Bitmap.createBitmap(bmp_bg, 0, 0, bmp_bg.getWidth(), bmp_bg.getHeight(), matrix0, true);

		Matrix matrix = new Matrix();
		float a = 0.4f;

		float scale = a*view_width /bitmap.getWidth();
		matrix.postScale(scale, scale);
		Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		bg_canvas.drawBitmap(bitmap1, view_width/2-bitmap1.getWidth()/2, view_height/2-bitmap1.getHeight()/2, text_paint);
		text_paint.setColor(Color.argb(200,200, 200, 200));
		bg_canvas.drawText(str, view_width-textWidth, view_height, text_paint);

		mat.setScale(1, -1);

		// The old bmp_bg is recycled and replaced by its flipped, padded copy.
		Bitmap bmp_tmp=Bitmap.createBitmap(bmp_bg,0,0, view_width, view_height,mat,true);
		int pw_base0=(int)(pw_base*scale_bg0);
		int ph_base0=(int)(ph_base*scale_bg0);

		if(bmp_bg != null) bmp_bg.recycle();
		if(bmp_bg.isRecycled()) bmp_bg=toPowerBitmap(bmp_tmp, pw_base, ph_base);
		bmp_tmp.recycle();

		// Region of view/32 size from the top-left of the 1/8-scale copy, flipped and padded to
		// pw_base/32 by ph_base/32.
		Bitmap bmp_tmp1=Bitmap.createBitmap(bmp_bg0,0,0, view_width0, view_height0,mat,true);

		if(bmp_bg0 != null) bmp_bg0.recycle();
		if(bmp_bg0.isRecycled()) bmp_bg0=toPowerBitmap(bmp_tmp1, pw_base0, ph_base0);
		bmp_tmp1.recycle();

		bitmap1.recycle();

		Log.i("",  " " + bmp_bg.getWidth() + " " + bmp_bg.getHeight() + "    " + bmp_bg0.getWidth() + " " +  bmp_bg0.getHeight());

		return true;
	}

	/**
	 * Writes bitmap as a JPEG at quality 100 into folderName under external storage, named PH_
	 * plus the date and time, after flipping it back from display orientation. Returns false for a
	 * null bitmap, an I/O failure or out of memory. A failure to create the folder is only
	 * printed; opening the file then fails. url_image holds the path even when writing fails.
	 */
	public boolean  saveImage(String folderName, Bitmap bitmap){
		if(bitmap==null)	return false;

		String SD_PATH=Environment.getExternalStorageDirectory().getAbsolutePath();
		String folderPath=SD_PATH + File.separator + folderName; 

		File file=new File(folderPath);
		try{
			if(!file.exists()) file.mkdirs();
		}catch(SecurityException e){
			e.printStackTrace();
		}

		Date mDate = new Date();
		// Names have one-second resolution, so two saves in the same second use the same file and
		// the second overwrites the first.
		SimpleDateFormat fileName = new SimpleDateFormat("yyMMdd_HHmmss");
		String url_image_tmp="PH_" + fileName.format(mDate) + ".jpg";
		url_image=folderPath + File.separator + url_image_tmp;
		try(FileOutputStream fos=new FileOutputStream(new File(url_image))){

			Matrix mat_tmp = new Matrix();
			mat_tmp.setScale(1, -1);

			Bitmap bitmap_tmp = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(),  mat_tmp,true);

			bitmap_tmp.compress(Bitmap.CompressFormat.JPEG, 100,fos);
			if(bitmap_tmp != null){
				bitmap_tmp.recycle();
			}
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
			return false;
		}
		catch(IOException  e){
			e.printStackTrace();
			return false;
		}catch(OutOfMemoryError e){
			Log.i("","Out of MemoryError");
			return false;
		}

		return true;
	}

	/**
	 * Recycles every bitmap held, bmp_icon included; the references stay set, so drawing or
	 * editing afterwards needs new images.
	 */
	public void bitmapRecycle(){
		if(bmp_base != null)  bmp_base.recycle();
		if(bmp_bg0 != null) bmp_bg0.recycle();
		if(bmp_bg != null) bmp_bg.recycle();
		if(bmp_show != null) bmp_show.recycle();
		if(bmp_show0 != null) bmp_show0.recycle();
		if(bmp_paint != null) bmp_paint.recycle();
		if(bmp_icon != null) bmp_icon.recycle();
		if(bmp_mask != null) bmp_mask.recycle();
		if(bmp_mask_show != null) bmp_mask_show.recycle();
		if(bmp_mask_show0 != null) bmp_mask_show0.recycle();
		if(bmp_paint_tmp != null) bmp_paint_tmp.recycle();
		if(bmp_show_tmp != null) bmp_show_tmp.recycle();

		if(cBMP_base != null) cBMP_base.recycle();
		if(cBMP_paint != null) cBMP_paint.recycle();

		System.gc();
		Log.i("","recycled!");
	}

	//.so functions
	private native void CppInit(Bitmap bitmap);
	/**
	 * Implemented in the library loaded by the static initializer; the loaders call CppInit only
	 * for the first image and CppInitMask after that.
	 */
	private native void CppInitMask(Bitmap bitmap);
	private native void CppCallFunction(Bitmap bitmap,int type_of_process,int val);
	private native void CppUpdata(Bitmap bitmap);
	private native void CppOnTouch(float x, float y);
	private native void CppSetMaskXY(int x,int y,float angle,float s_m,int id_m);
	private native void CppSetColor(int a,int r,int g,int b);
	public 	native void CppSetID(int id_m);
}
