/*
 * Hosts a full-size SurfaceView whose surface is handed to SyrerixDeviceManager while it exists.
 * In debug mode it also lays a red text line over it that shows the manager's test counters. The
 * nested VideoSurfaceView registers itself as its own holder callback: it binds the surface when
 * the surface is created and unbinds it when the surface is destroyed. With debug on, attaching to
 * a window starts a one-second Timer. Each tick posts to a Handler on the UI thread, which
 * refreshes the text and clears the counters. Detaching cancels the timer.
 */
package com.syrerix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syrerix.SyrerixDeviceManager;
import com.syrerix.SyrerixLog;

import java.util.Timer;
import java.util.TimerTask;

public class SyrerixVideoWidget extends FrameLayout {
    private static final String TAG = "SyreRix";

    private TextView testFpsTextView;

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
            // The surface is only valid between surfaceCreated and surfaceDestroyed, so the
            // manager is bound here and unbound again in surfaceDestroyed.
            SyrerixDeviceManager.instance().BindSurface(holder.getSurface());
            SyrerixLog.d(TAG, "v-widget surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            SyrerixLog.d(TAG, "v-widget surfaceChanged, format is " + format + ", width is " + width + ", height is " + height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SyrerixLog.i(TAG, "v-widget surfaceDestroyed");
            SyrerixDeviceManager.instance().UnBindSurface();
        }

        /**
         * This only logs and does not call the superclass, so a background drawable set on the
         * surface view is not applied.
         */
        @Override
        public void setBackground(Drawable background) {
            SyrerixLog.d(TAG, "v-widget setBackground");
        }
    }

    public SyrerixVideoWidget(Context context) {
        super(context);
        initComponents(context);
    }

    public SyrerixVideoWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context);
    }

    public SyrerixVideoWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents(context);
    }

    public SyrerixVideoWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initComponents(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (SyrerixDeviceManager.instance().isDebug()) {
            testFpsTimerStart();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (SyrerixDeviceManager.instance().isDebug()) {
            testFpsTimerStop();
        }

        super.onDetachedFromWindow();
    }

    /**
     * The surface is added first and the text view second, so the counter text is drawn above the
     * video. The text view is created only when debug is on at construction. testFpsTimerStart and
     * testFpsTimerStop treat a null text view as a sign to skip all timer work.
     */
    private void initComponents(Context context) {
        VideoSurfaceView videoSurfaceView = new VideoSurfaceView(context);
        videoSurfaceView.getHolder().addCallback(videoSurfaceView);

        this.addView(videoSurfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        if (SyrerixDeviceManager.instance().isDebug()) {
            testFpsTextView = new TextView(context);
            testFpsTextView.setTextColor(Color.RED);
            this.addView(testFpsTextView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private static final long TEST_FPS_TIMER_PERIOD = 1000;
    private Timer testFpsTimer;

    /**
     * The handler is created in onAttachedToWindow, so it runs on the UI thread and the text view
     * is touched only from there. Counters are cleared after every what == 1 message, so each
     * reading covers about one TEST_FPS_TIMER_PERIOD.
     */
    private class TestFpsHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (1 == msg.what) {
                SyrerixVideoWidget widget = (SyrerixVideoWidget) msg.obj;
                TextView testFpsTextView = widget.testFpsTextView;
                if (null != testFpsTextView) {
                    String content = "fps:" +
                            SyrerixDeviceManager.instance().testFps() +
                            " ListSize:" + SyrerixDeviceManager.instance().testListSize() +
                            " Bps:" + SyrerixDeviceManager.instance().testBytesPerSecond();
                    testFpsTextView.setText(content);
                }
                SyrerixDeviceManager.instance().testClearFps();
            }
        }
    }

    private TestFpsHandler testFpsHandler;

    private void testFpsTimerStart() {
        if (null == testFpsTextView) {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own background thread, so the view is not updated here;
                // the message carries this widget to the handler instead.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = SyrerixVideoWidget.this;
                // Read once: the widget may detach and clear the field while this tick runs.
                TestFpsHandler handler = testFpsHandler;
                if (null != handler) {
                    handler.sendMessage(msg);
                }
            }
        };
        // The handler must exist before scheduling, because with a delay of 0 the first tick fires
        // at once.
        testFpsHandler = new TestFpsHandler();
        testFpsTimer = new Timer();
        testFpsTimer.schedule(timerTask, 0, TEST_FPS_TIMER_PERIOD);
        SyrerixLog.d(TAG, "v-widget fps timer started");
    }

    private void testFpsTimerStop() {
        if (null == testFpsTextView) {
            return;
        }

        SyrerixLog.d(TAG, "v-widget fps timer stop");
        // Cancelling stops future ticks, and clearing testFpsHandler makes a tick that is already
        // running drop its message.
        testFpsTimer.cancel();
        testFpsTimer = null;
        testFpsHandler = null;
    }
}
