/*
 * A base web view that renders its page into an external Surface instead of its own canvas.
 * setupSettings configures the window and the page. redrawEverySecond keeps invalidating the view
 * once a second. Each onDraw then copies the page into surface, shifted by the current scroll,
 * once at least 33 ms have passed since the last copy. surface, frameDrawn and lastDrawTime are
 * public fields shared with the code that supplies the Surface.
 */
package com.airpush.android.cardboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The drawing that EndCardWebView and Overlay share: each draws its page into WebController's
 * Surface, at most about 30 frames a second.
 */
abstract class SurfaceWebView extends WebView {

	public boolean paused = false;
	/**
	 * Null until set from outside; while it is null, onDraw skips the copy but still records the
	 * frame time.
	 */
	public Surface surface = null;
	/**
	 * Set true on each throttled frame, with or without a surface; nothing in this class resets
	 * it.
	 */
	public boolean frameDrawn = false;
	public long lastDrawTime = 0;
	
	public FrameLayout container = null;
	/**
	 * The last offset from onScrollChanged; onDraw translates by its negative so the visible part
	 * of the page lands at the surface's origin.
	 */
	private int scrollX;
	private int scrollY;

	SurfaceWebView(Context context) {
		super(context);
	}

	void configurePlugins(WebSettings settings) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                settings.setPluginState(WebSettings.PluginState.ON);
            }
        } catch (Throwable t) {
            // Failures here are ignored so that setup can go on
        }
    }

	void setupSettings(Activity activity) {
			// Hardware acceleration is requested for the whole activity window, not just this
			// view.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			setVerticalScrollBarEnabled(false);
	    	setHorizontalScrollBarEnabled(false);
	    	final WebSettings settings = getSettings();
	    	settings.setJavaScriptEnabled(true);

	    	settings.setSupportZoom(false);
	    	setScrollBarStyle(SCROLLBARS_OUTSIDE_INSET);
	    	settings.setLoadWithOverviewMode(true);
	    	settings.setLoadsImagesAutomatically(true);
	        // A wide viewport with overview mode fits the page to the view's width.
	        settings.setUseWideViewPort(true);
	        settings.setJavaScriptCanOpenWindowsAutomatically(false);
	        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	        settings.setPluginState(WebSettings.PluginState.ON);
	        configurePlugins(settings);
	}

	void redrawEverySecond(final Activity activity) {
					// Redraw every second while the activity is running
					post(new Runnable() {
						@Override
						public void run() {
							// Each invalidate leads to an onDraw, which copies a frame if 33 ms
							// have passed; the runnable posts itself again every 1000 ms and stops
							// once the activity is finishing.
							invalidate();
							if (!activity.isFinishing()) {
								postDelayed(this, 1000);
							}
						}
					});
	}

	void loadImageWithLink(String clickUrl, String imageUrl, String altText) {
			String html="<!DOCTYPE html><html><head><style type='text/css'>"
                    + "body{margin:auto auto;text-align:center;} "
                    + "img{width:100%;height: auto;} "
                    + "</style></head><body>";
            html += "<a href='" + clickUrl + "'>";
            html += "<img src='" + imageUrl + "' alt='" + altText +  "' ></img> </a>";
            html += "</body></html>";

            this.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		post(new Runnable() {
			@Override
			public void run() {
				// Runs on a later main-loop turn, after the animation has ended.
				setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The first onDraw only starts the clock: the gap is 0, under 33, so nothing is copied.
		// For example, calls at 0 and 40 ms copy once, at 40.
		if(lastDrawTime == 0)
			lastDrawTime = System.currentTimeMillis();
		// One copy per 33 ms at most, about 30 frames a second; super.onDraw gets only the surface
		// canvas, so the view's own canvas is never drawn on.
		if(System.currentTimeMillis()-lastDrawTime>=33)
		{
			lastDrawTime = System.currentTimeMillis();
			frameDrawn = true;
			if(surface != null)
				try
				{
					// lockCanvas(null) locks the whole surface; every failure below is printed and
					// swallowed, so a bad frame never leaves onDraw as an exception.
					Canvas c = surface.lockCanvas(null);
					c.save();
					c.translate(-scrollX, -scrollY);
					super.onDraw(c);
					c.restore();
					surface.unlockCanvasAndPost(c);
				}
				catch(IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch(Surface.OutOfResourcesException e)
				{
					e.printStackTrace();
				}
				catch(Throwable t)
				{
					t.printStackTrace();
				}
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int ol, int ot) {
		super.onScrollChanged(l, t, ol, ot);
		scrollX = l;
		scrollY = t;
	}

    @Override
	public void setVisibility(int visibility) {
		// Acts only on a change; the children are set before the view itself, under this object's
		// lock.
		if(super.getVisibility()!= visibility){
			synchronized (this){
				int count = getChildCount();
				for(int i = 0; i < count; i++)
					getChildAt(i).setVisibility(visibility);
				super.setVisibility(visibility);
			}
		}
	}


}
