/*
 * Shows a draggable floating panel over other apps: a logo that toggles a content area, and an
 * exit button. init creates the single instance, which inflates the layout and adds it to the
 * window manager at once; getInstance returns null until then. Drags on the logo go through a
 * gesture detector that records the touch offset and the raw screen point, then posts a message so
 * the handler moves the window. hide and show remove and re-add the same view.
 */
package com.privivia.qikulogin;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.util.GetItemId;

/**
 * 悬浮窗
 */
public class DesktopLayout extends LinearLayout {

    static final String TAG = "DesktopLayout";

    private WindowManager mWindowManager;

    private WindowManager.LayoutParams mLayoutParams;

    private View view;

    private static DesktopLayout instance = null;

    private LinearLayout llDeskTop;

    private LinearLayout linearLayoutLogo;

    private LinearLayout llExit  ;

    private LinearLayout content;

    private static Context mContext;

    /**
     * Static, so the setter replaces the listener for every instance; it must be set before exit
     * is tapped, because the exit handler calls it directly.
     */
    static  OnQikuLoginListener qikuLoginListener;

    public void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener) {
        this.qikuLoginListener = _qikuLoginListener;
    }

    private DesktopLayout(Context context) {
        super(context);
        Log.i(TAG, "悬浮窗初始化");
        mContext = context;

        mWindowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        //显示自定义悬浮窗口
        mLayoutParams = QikuLoginApplication.getInstance().getWmParams();

        gestureDetector = new GestureDetector(context, gestureListener);

        view = LayoutInflater.from(context).inflate(GetItemId.getLayoutResIDByName(context, "lib_desktop_layout"), null);
        llDeskTop = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(context, "ll_desktop"));
        linearLayoutLogo = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(context, "ll_logo"));
        content = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(context, "ll_content"));
        llExit = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(context, "ll_exit"));

        linearLayoutLogo.setOnClickListener(logoOnClickListener);
        linearLayoutLogo.setOnTouchListener(logoOnTouchListener);

        llExit.setOnClickListener(exitOnClickListener);

        // TYPE_APPLICATION_OVERLAY needs Android 8.0 or later and the draw-over-other-apps
        // permission; without them the addView below fails.
        mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // Not focusable, so keys and input focus stay with the window underneath while the overlay
        // still receives touches.
        mLayoutParams.flags =WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayoutParams.format=PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which
        // updateViewPosition relies on.
        mLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;
        mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The view is attached during construction, so the panel appears as soon as init runs.
        mWindowManager.addView(view, mLayoutParams);
    }

    /**
     * Only the first call creates the panel; later calls are ignored, whatever context they pass.
     */
    public final static void init(Context context) {
        if (instance == null) {
            instance = new DesktopLayout(context);
        }
    }

    public static DesktopLayout getInstance() {
        return instance;
    }

    View.OnClickListener exitOnClickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View v) {
            content.setVisibility(GONE);
            Log.i(TAG, "退出!");
            // Content is collapsed before the listener runs, so a later show starts with the panel
            // closed.
            qikuLoginListener.onExit();
            hide();
        }
    };

    View.OnClickListener logoOnClickListener = new  View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(content.getVisibility()==GONE){
                content.setVisibility(VISIBLE);
            }else{
                content.setVisibility(GONE);
            }
        }
    };

    private View.OnTouchListener logoOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (null == gestureDetector || null == event) {
                return false;
            }
            // The detector's result decides whether the touch is consumed: a down that onDown
            // declines still reaches the logo's click handling, while scrolls are consumed as
            // drags.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private static final int MESSAGE_MOVE = 0x1001;
    private static final int MESSAGE_DOWN = 0x1002;
    private static final int MESSAGE_UP = 0x1003;
    private float fInViewX;
    private float fInViewY;
    private float fOnScreenX;
    private float fOnScreenY;
    /**
     * Created without a looper argument, so it binds to the thread that constructs the panel, and
     * window updates run there.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_MOVE: {
                    updateViewPosition();
                    break;
                }
                case MESSAGE_DOWN: {
                    Log.i(TAG, "Message_down...");
                }
            }
        }
    };

    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            Log.d(TAG, "onDown");
            // Offset of the finger inside the logo at touch-down, kept fixed for the whole drag.
            fInViewX = event.getX();
            fInViewY = event.getY();
            // Returning false lets a plain tap fall through to logoOnClickListener.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            Log.d(TAG, "onLongPress");
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            Log.d("OnGestureListener", "onScroll");
            // Raw coordinates are screen-relative, unlike getX and getY, so the window can follow
            // the finger after it moves.
            fOnScreenX = event2.getRawX();
            fOnScreenY = event2.getRawY();
            mHandler.sendEmptyMessage(MESSAGE_MOVE);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
            Log.d("OnGestureListener", "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            Log.d(TAG, "onSingleTapUp");
            return false;
        }
    };

    private void updateViewPosition() {
        // Example: a finger down at (20, 15) inside the logo and dragged to screen point (300,
        // 500) puts the window at (280, 485), so the grabbed spot stays under the finger.
        mLayoutParams.x = (int) (fOnScreenX - fInViewX);
        mLayoutParams.y = (int) (fOnScreenY - fInViewY);
        mWindowManager.updateViewLayout(view, mLayoutParams);
    }

    /**
     * Detaches the view but keeps the instance and its params, so show re-adds it at its last
     * position.
     */
    public void hide() {
        if (view.getParent() == null) return; // never shown, or already removed
        mWindowManager.removeView(view);
        Log.i(TAG, "hide");
    }

    public void show() {
        if (view.getParent() != null) return; // already shown
        Log.i(TAG, "show");
        mWindowManager.addView(view, mLayoutParams);
    }
}
