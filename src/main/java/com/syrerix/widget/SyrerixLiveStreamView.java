/*
 * Shows live video by binding a surface to the native layer and feeding incoming JPEG frames to a
 * decoder on its own thread. When the surface is created, the inner surface view binds it, starts
 * the decode thread and hands that thread's handler to the device manager, which posts each
 * frame's bytes as a message. When the surface is destroyed, the thread is stopped and joined
 * before the surface is unbound. If the debug flag is set at construction, a red text overlay
 * shows fps, bytes per second and list size, refreshed once per second while the view is attached.
 */
package com.syrerix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixJni;
import com.syrerix.SyrerixLog;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts a full-size video surface and, when SyrerixDeviceManager.debugFlag is set, a red overlay
 * showing stream statistics once per second.
 */
public class SyrerixLiveStreamView extends FrameLayout {
    private static final String TAG = "SyrerixUI";

    private static final String TEST_PATH = Environment.getExternalStorageDirectory() + "/57.avi";
    /**
     * Overlay refresh period in milliseconds, so the statistics update once per second.
     */
    private static final long TEST_FPS_TIMER_PERIOD = 1000l;

    private static final String DECODE_THREAD = "JpgDecodeThread";

    /**
     * Non-null only while the view is attached; clearing it on stop makes a timer tick that is
     * still running skip its send.
     */
    private TestFpsHandler testFpsHandler;
    private TextView testFpsTextView;
    private Timer testFpsTimer;
    /**
     * The decode thread and its handler exist only between surfaceCreated and surfaceDestroyed.
     */
    private HandlerThread decodeThread;
    private DecodeHandler jpgHandler;
    
    private SurfaceHolder mSurfaceHolder;

    public SyrerixLiveStreamView(Context context) {
        super(context);
        initComponents(context);
    }

    public SyrerixLiveStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context);
    }

    public SyrerixLiveStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // The overlay is created only if the flag was set at construction; testFpsTimerStart
        // returns early without it, so turning the flag on later has no effect.
        if (SyrerixDeviceManager.debugFlag) {
        	testFpsTimerStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
    	if (SyrerixDeviceManager.debugFlag) {
    		testFpsTimerStop();
        }
        
        super.onDetachedFromWindow();
    }

    /**
     * Logs and ignores the drawable, so no background is ever applied to this layout.
     */
    @Override
    public void setBackground(Drawable background) {
        SyrerixLog.d(TAG, "v-widget setBackground");
    }
    
    private void initComponents(Context context) {
    	VideoSurfaceView surfaceView = new VideoSurfaceView(context);
        // The surface view is its own holder callback, so the surface lifecycle drives decode
        // thread setup and teardown.
        surfaceView.getHolder().addCallback(surfaceView);
        // Added before the overlay, so the text view is drawn on top of the video.
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        if (SyrerixDeviceManager.debugFlag) {
        	testFpsTextView = new TextView(context);
        	testFpsTextView.setTextColor(Color.RED);
        	addView(testFpsTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }
    
    private void testFpsTimerStart() {
        if (testFpsTextView == null) {
            return;
        }
        // A Handler built without a looper binds to the calling thread; this runs from
        // onAttachedToWindow, so text updates land on the UI thread.
        testFpsHandler = new TestFpsHandler();
        testFpsTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                message.obj = SyrerixLiveStreamView.this;
                // Read once: the view may detach and clear the field while this tick runs.
                TestFpsHandler handler = testFpsHandler;
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }
            
        };
        // Delay 0 gives an immediate first update, then one every 1000 ms; Timer runs tasks on its
        // own background thread, which is why updates go through the handler.
        testFpsTimer.schedule(task, 0, TEST_FPS_TIMER_PERIOD);
        
        SyrerixLog.d(TAG, "v-widget fps timer started");
    }
    
    private void testFpsTimerStop() {
        if (testFpsTextView == null) {
            return;
        }
        SyrerixLog.d(TAG, "v-widget fps timer stop");
        // cancel stops future ticks but does not wait for one already running.
        testFpsTimer.cancel();
        testFpsTimer = null;
        testFpsHandler = null;
    }
    
    private class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        public VideoSurfaceView(Context context) {
            super(context);
        }

        public VideoSurfaceView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            SyrerixLog.d(TAG, "v-widget surfaceCreated");
            // Bound before the decode thread starts, so the first decoded frame already has a
            // surface.
            SyrerixJni.instance().bindSurface(holder.getSurface());
            
            decodeThread = new HandlerThread(DECODE_THREAD);
            decodeThread.start();
            jpgHandler = new DecodeHandler(decodeThread.getLooper());
            
            // From here on, incoming frames are decoded on the decode thread rather than on the
            // caller's thread.
            SyrerixDeviceManager.instance().setLiveJpgFrameHandler(jpgHandler);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            SyrerixLog.d(TAG, "v-widget surfaceChanged, format is " + format + ", width is " + width + ", height is " + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SyrerixLog.i(TAG, "v-widget surfaceDestroyed");
            // quit() drops frames still queued and join() waits for a decode in progress; the
            // surface is unbound only after that.
            decodeThread.quit();
            try {
                decodeThread.join();
            } catch (InterruptedException e) {
                SyrerixLog.e(TAG, "v-widget decode thread join " + e.getMessage());
            }
            
            // Cleared so the next surfaceCreated starts a fresh thread and handler.
            jpgHandler = null;
            decodeThread = null;
            SyrerixJni.instance().unbindSurface();
        }

        @Override
        public void setBackground(Drawable background) {
            SyrerixLog.d(TAG, "v-widget setBackground");
        }

    }
    
    private class TestFpsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Matches the what value set by the timer task; other messages are ignored.
            if (1 == msg.what) {
                SyrerixLiveStreamView view = (SyrerixLiveStreamView) msg.obj;
                TextView textView = view.testFpsTextView;
                if (textView != null) {
                    // With 25 fps, 120000 bytes per second and a list size of 3, this shows
                    // "fps:25 bps:120000 list_size:3".
                    textView.setText(String.format(Locale.getDefault(), "fps:%d bps:%d list_size:%d",
                            SyrerixDeviceManager.instance().testFps(),
                            SyrerixDeviceManager.instance().testBytesPerSecond(),
                            SyrerixDeviceManager.instance().testListSize()));
                }
            }
        }
    }
    
    private class DecodeHandler extends Handler {

        public DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each message carries one frame's bytes; a message without bytes is dropped.
            byte[] content = (byte[]) msg.obj;
            if (content == null) {
                return;
            }
            // Frames are decoded one at a time in arrival order, so a slow decode delays later
            // frames but not the UI.
            SyrerixJni.instance().decodeJpeg(content);
        }
    }
}
