/*
 * Renders an Android ad view, either Overlay or EndCardWebView as chosen once from the ad type
 * name, into a Unity texture through native code. The view draws into a Surface backed by a
 * SurfaceTexture on an external OES texture from initMediaTexture. UpdateVideoTexture latches each
 * new frame and has copyTexture move it through the framebuffer from initFBO into the Unity
 * texture id. The code relies on SetUnityActivity, SetScreenSize and SetUnityTexture before
 * setTexture or SetWindowSize, which calls Init, then Load, per-frame UpdateVideoTexture, and
 * finally Destroy. View work is posted to the UI thread, while GL and native calls run on the
 * calling thread.
 */
package com.airpush.android.cardboard;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

import unnamed.Logger;
import unnamed.UnityMessenger;

public final class WebController {

    /**
     * Implemented in the VirtualSky library loaded below. initMediaTexture supplies the surface
     * texture id and initFBO the framebuffer id that copyTexture later uses.
     */
    public native void bindMediaTexture(int id);

    public native int initMediaTexture();

    public native void initNDK();

    public native void copyTexture(int textureId, int extId, int fbo, float[] mtx, int width, int height);

    public native int initFBO(int textureId, int width, int height);


    // openGL
    private final static int GL_TEXTURE_EXTERNAL_OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;


    /**
     * Static and set in SetWindowSize, so the last controller to call it decides the buffer size
     * Load uses for every controller.
     */
    private static int m_iWidth = 0;
    private static int m_iHeight = 0;

    private int m_iScreenHeight;
    private int m_iScreenWidth;

    /**
     * -1 means no texture. The surface texture is created in Load and deleted in UnLoad or
     * Destroy.
     */
    private int m_iUnityTextureID = -1;
    private int m_iSurfaceTextureID = -1;

    private SurfaceTexture m_SurfaceTexture = null;
    private Surface m_Surface = null;

    /**
     * Static container created once by SetUnityActivity and shared by every controller; the ad
     * views are added to and removed from it.
     */
    private static FrameLayout m_framelayout = null;

    /**
     * Public and static, so the last SetUnityActivity call wins for all controllers.
     */
    public static Activity m_UnityActivity = null; // unity activity

    /**
     * Set at the end of Init's UI-thread runnable and cleared at once by UnInit; Load returns
     * false while it is false.
     */
    private boolean m_bInit = false;

    private int fbo;

    private Overlay overlay;
    private EndCardWebView endCardWebView;

    private static boolean isClicked=false;
    private final UnityMessenger.AdType adType;
    /**
     * adType must be the exact name of an AdType constant, or valueOf throws
     * IllegalArgumentException. Every type other than overlay uses the end card view.
     */
    public WebController(String adType)
    {
        Logger.info("WebController called: "+adType);
        this.adType= UnityMessenger.AdType.valueOf(adType);

    }


    static {
        // Runs when the class is first used, before any native method can be called.
        System.loadLibrary("VirtualSky");
    }




    /**
     * UnLoad releases the surfaces and texture, and UnInit then removes and destroys the views.
     */
    public void Destroy() {
        Logger.info("Destroy called");
        UnLoad();

        if (m_iSurfaceTextureID != -1) {
            int[] textureIds = { m_iSurfaceTextureID };
            GLES20.glDeleteTextures(1, textureIds, 0);

            m_iSurfaceTextureID = -1;
        }
        UnInit();
    }


    public int getM_iHeight() {
        return m_iHeight;
    }

    public int getM_iWidth() {
        return m_iWidth;
    }

    /**
     * UnInit is called first, so the old view's removal is queued before the new view's insertion,
     * and both run in order on the UI thread. The new view starts GONE until Load makes it
     * visible.
     */
    public void Init() {
        UnInit();
        Logger.info("Init called");

        m_UnityActivity.runOnUiThread(new Runnable() {

            public void run() {
                if (adType== UnityMessenger.AdType.overlay) {

                    overlay = new Overlay(m_UnityActivity);
                    overlay.setVisibility(View.GONE);

                    m_framelayout.addView(overlay,
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT, 0));

                }
                else
                {

                    endCardWebView = new EndCardWebView(m_UnityActivity, adType);

                    endCardWebView.setVisibility(View.GONE);

                    m_framelayout.addView(endCardWebView,
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT, 0));

                }
                m_bInit = true;

                Logger.info("Init called run "+m_bInit);
            }
        });
    }


    public void initWebView() {

        initNDK();
    }


    /**
     * Blocks the calling thread for 500 ms before Load, giving the posted Init time to set
     * m_bInit. An interrupt is printed, and Load still runs.
     */
    public boolean load() {
        Logger.debug("Load called");
        try{
            Thread.sleep(500);
        }
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
        }


        Logger.debug("Load called after");
        return Load();
    }

    /**
     * Returns false if Init has not finished or the view for this type is missing. Otherwise it
     * releases earlier surfaces, makes a SurfaceTexture sized to the static window size, wraps it
     * in a Surface, gives the view that surface and the container, and posts loadContent.
     */
    public boolean Load()
    {
        Logger.info("Load called: "+m_bInit);
        if (!m_bInit)
            return false;

        if ((adType== UnityMessenger.AdType.overlay && overlay==null) ||
                (adType== UnityMessenger.AdType.vast2d || adType== UnityMessenger.AdType.vast3d) && endCardWebView==null)
            return false;

        // UnLoad resets the texture id to -1, so the check below always creates a fresh texture.
        UnLoad();

        if ( m_iSurfaceTextureID == -1)
        {
            Logger.debug("Load called id: "+-1);
            m_iSurfaceTextureID = initMediaTexture();
        }
        Logger.debug("Load called id: "+m_iSurfaceTextureID);
        m_SurfaceTexture = new SurfaceTexture(m_iSurfaceTextureID);
        m_SurfaceTexture.setDefaultBufferSize(m_iWidth, m_iHeight);
        m_Surface = new Surface(m_SurfaceTexture);
        if (adType== UnityMessenger.AdType.overlay) {
            overlay.surface = m_Surface;
            overlay.container = m_framelayout;
        }

        else {
            endCardWebView.surface = m_Surface;
            endCardWebView.container = m_framelayout;
        }

        m_UnityActivity.runOnUiThread(new Runnable() {


            public void run() {


                if (adType== UnityMessenger.AdType.overlay) {
                    overlay.loadContent();

                }

                else {
                    endCardWebView.loadContent();

                }
            }
        });


        // The container's listener returns true, claiming every touch delivered to the container
        // itself.
        m_framelayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        SetVisible(true);

        return true;
    }

    /**
     * Params are built on the caller's thread and applied on the UI thread. The right and bottom
     * margins pin the view to the top-left at the ad size; for example, a 1920 screen width and a
     * 1024 ad width give an 896 right margin.
     */
    public void SetMargins(final int l, final int t, final int r, final int b) {
        Logger.info("SetMargins called "+adType);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, 0);

        params.setMargins(l, t, r, b);

        m_UnityActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (adType== UnityMessenger.AdType.overlay)
                    overlay.setLayoutParams(params);
                else
                    endCardWebView.setLayoutParams(params);

            }
        });
    }

    public void SetScreenSize(final int w, final int h) {
        Logger.info("SetScreenSize called w: "+w+", h: "+h);
        m_iScreenWidth = w;
        m_iScreenHeight = h;
    }

    /**
     * Display density, where 2.0 means two pixels per density-independent pixel.
     */
    public float getSD()
    {

        return m_UnityActivity.getResources().getDisplayMetrics().density;
    }

    /**
     * The container is created only once across all controllers and added to the activity content
     * with wrap-content size.
     */
    public void SetUnityActivity(final Activity activity) {
        Logger.info("SetUnityActivity called: ");
        m_UnityActivity = activity;

        m_UnityActivity.runOnUiThread(new Runnable() {

            public void run() {

                if (m_framelayout == null) {
                    m_framelayout = new FrameLayout(m_UnityActivity);



                    m_UnityActivity.addContentView(m_framelayout,
                            new ActionBar.LayoutParams(
                                    ActionBar.LayoutParams.WRAP_CONTENT,
                                    ActionBar.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    /**
     * Must be set before SetWindowSize, which passes it to initFBO.
     */
    public void SetUnityTexture(final int id) {
        Logger.info("SetUnityTexture called: ");
        m_iUnityTextureID = id;
    }

    public void SetVisible(final boolean visible) {
        Logger.info("SetVisible called: "+visible);
        m_UnityActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (visible) {
                    if (adType== UnityMessenger.AdType.overlay)
                        overlay.setVisibility(View.VISIBLE);
                    else
                        endCardWebView.setVisibility(View.VISIBLE);


                } else

                {
                    if (adType== UnityMessenger.AdType.overlay)
                        overlay.setVisibility(View.GONE);
                    else
                        endCardWebView.setVisibility(View.GONE);
                }
            }
        });
    }



    /**
     * Takes the ad size from Overlay for overlays, or from the display for end cards. It then
     * creates the framebuffer on the Unity texture at that size, rebuilds the view through Init,
     * and positions it using the sizes from SetScreenSize.
     */
    public void SetWindowSize() {
        Logger.info("SetAdWindowSize called "+adType);

        if (adType== UnityMessenger.AdType.overlay) {
            this.m_iWidth = Overlay.getAdWidth();
            this.m_iHeight = Overlay.getAdHeight();
            Logger.info("Height and width from overlay webview: w: "+m_iWidth+", h: "+m_iHeight);
        } else {
            this.m_iWidth = EndCardWebView.readDisplayWidth(m_UnityActivity);
            this.m_iHeight = EndCardWebView.readDisplayHeight(m_UnityActivity);
            Logger.info("Height and width from endCardWebView webview: w: "+m_iWidth+", h: "+m_iHeight);
        }

        fbo = initFBO(m_iUnityTextureID, m_iWidth,
                m_iHeight);

        Init();


        SetMargins(0, 0, m_iScreenWidth - m_iWidth, m_iScreenHeight
                - m_iHeight);
    }

    public void setTexture() {
        SetWindowSize();
    }


    /**
     * The flag drops at once while view removal is posted. Each field is cleared before destroy,
     * so later code finds null rather than a destroyed view.
     */
    public void UnInit() {
        Logger.info("UnInit called");
        m_bInit = false;
        m_UnityActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (overlay != null) {
                    m_framelayout.removeView(overlay);
                    Overlay v = overlay;
                    overlay = null;

                    v.destroy();
                }




                if (endCardWebView != null) {
                    m_framelayout.removeView(endCardWebView);
                    EndCardWebView v = endCardWebView;
                    endCardWebView = null;

                    v.destroy();
                }
            }
        });
    }

    /**
     * Clears the views' surface references, then releases the Surface, the SurfaceTexture and the
     * GL texture in that order. Each step is skipped when already done, so repeated calls do
     * nothing further.
     */
    public void UnLoad() {
        Logger.info("Unload called");
        if (m_Surface != null)
        {
            if (overlay!=null)
            { overlay.surface=null;}

            if (endCardWebView!=null)
                endCardWebView.surface=null;
            m_Surface.release();
            m_Surface = null;
        }
        if (m_SurfaceTexture != null) {
            m_SurfaceTexture.release();
            m_SurfaceTexture = null;
        }
        if (m_iSurfaceTextureID != -1) {
            int[] textureIds = { m_iSurfaceTextureID };

            GLES20.glDeleteTextures(1, textureIds, 0);
            m_iSurfaceTextureID = -1;
        }
    }

    /**
     * Copies only after the view has drawn at least once and has flagged a new frame. The flag is
     * reset here, so each frame is copied once; updateTexImage latches the newest frame, and its
     * transform matrix goes to copyTexture.
     */
    public void UpdateVideoTexture() {


        if (adType== UnityMessenger.AdType.overlay) {
            if (overlay == null)
                return;


            if (overlay.lastDrawTime == 0 || !overlay.frameDrawn)
                return;
            overlay.frameDrawn = false;
        }

        else
        {
            if (endCardWebView == null)
                return;


            if (endCardWebView.lastDrawTime == 0 || !endCardWebView.frameDrawn)
                return;
            endCardWebView.frameDrawn = false;
        }


        if (m_SurfaceTexture != null) {
            m_SurfaceTexture.updateTexImage();

            float mtx[] = new float[16];
            m_SurfaceTexture.getTransformMatrix(mtx);

            copyTexture(m_iSurfaceTextureID, m_iUnityTextureID, fbo,
                    mtx, m_iWidth, m_iHeight);

        }

        else {
            // Without a SurfaceTexture, copyTexture is still called, with source -1 and a zeroed
            // matrix.
            float mtx[] = new float[16];
            copyTexture(-1, m_iUnityTextureID, fbo,
                    mtx, m_iWidth, m_iHeight);
        }

    }

    /**
     * Replays a click at view coordinates x and y as a down event and then an up event on the UI
     * thread, with paused raised only around the up event. Overlays get prepareClick before the
     * down event, and end cards get startClickWatch after the up event. Exceptions, for example
     * from a null view, are only logged.
     */
    public void adClicked(final float x,final float y) {
        Log.i(Logger.TAG, "Ad Clicked x:" + x + ", y: " + y);
        m_UnityActivity.runOnUiThread(new Runnable() {
            public void run() {
                try

                {

                    if (adType == UnityMessenger.AdType.overlay) {

                        overlay.prepareClick();

                        MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, x, y, 0);
                        overlay.dispatchTouchEvent(downEvent);

                        MotionEvent upEvent= MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 0);

                        overlay.paused = true;
                        overlay.dispatchTouchEvent(upEvent);
                        overlay.paused = false;

                    }


                    else {
                        MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, x, y, 0);

                        endCardWebView.dispatchTouchEvent(downEvent);

                        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, x, y, 0);

                        endCardWebView.paused = true;
                        endCardWebView.dispatchTouchEvent(upEvent);
                        endCardWebView.paused = false;

                        endCardWebView.startClickWatch();
                    }



                }
                catch (Exception e) {Logger.warn("Exception in adClicked: ",e);}


            }
        });





    }



    /**
     * The overlay is notified only for overlay controllers that still have one; otherwise any
     * existing end card is notified.
     */
    public void closeAd() {

        if (adType != null && adType== UnityMessenger.AdType.overlay && overlay != null)
            overlay.notifyClose();
        else if (endCardWebView != null)
            endCardWebView.notifyClose();

    }

    /**
     * Wraps both coordinates as string fields x and y of a JSON object and passes it to the
     * overlay only, so end card controllers ignore hotspots.
     */
    public void setHotSpot(String x, String y) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("x", x);
            obj.put("y", y);
            if(overlay!=null)
                overlay.setHotspot(obj.toString());

        }catch(Exception e){Logger.warn("Error while saving hotspot",e);}

    }


    /**
     * Same as SetUnityTexture without logging; it takes effect on the next initFBO or copyTexture
     * call.
     */
    public void setTextureId(int id)
    {
        m_iUnityTextureID = id;
    }
}
