/*
 * Stand-in for the device's GL, which Robolectric does not have: a shadow of GLSurfaceView that
 * runs the renderer on the calling thread with a GL that draws nothing and answers zero. It does
 * no image compositing; the renderer's bitmaps hold what the user would see.
 */
package com.gmail.snowboylab.photohackerpro;

import android.opengl.GLSurfaceView;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private int width, height;
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class, GL11.class, GL11Ext.class}, (proxy, method, args) -> {
				Class<?> type = method.getReturnType();
				return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
			});

	/** The surface is created at once; it changes whenever layout gives the view a new size. */
	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		renderer.onSurfaceCreated(gl, null);
		view.addOnLayoutChangeListener((v, left, top, right, bottom, l0, t0, r0, b0) -> {
			if (right - left == width && bottom - top == height) return;
			width = right - left;
			height = bottom - top;
			renderer.onSurfaceChanged(gl, width, height);
			renderer.onDrawFrame(gl);
		});
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
	}

	@Implementation
	protected int getRenderMode() {
		return renderMode;
	}

	/** A frame is drawn once the surface has a size, as on a device. */
	@Implementation
	protected void requestRender() {
		if (renderer != null && width > 0 && height > 0) renderer.onDrawFrame(gl);
	}

	@Implementation
	protected void queueEvent(Runnable event) {
		// Runs at once on the caller, unlike GLSurfaceView, which queues it for its GL thread.
		event.run();
	}

	/**
	 * Empty here; GLSurfaceView resumes its GL thread.
	 */
	@Implementation
	protected void onResume() {
	}

	@Implementation
	protected void onPause() {
	}
}
