/*
 * Shows a draggable overlay window with a logo, a collapsible content panel and an exit control,
 * running as a started service. onCreate inflates the layout by resource name, attaches it through
 * the WindowManager and queues a check of the foreground activity. Touches on the logo feed a
 * GestureDetector. The press records where the finger sits inside the view, each scroll records
 * the finger's screen position and posts a move message, and the handler then repositions the
 * window. Tapping exit notifies the static listener, detaches the view and stops the service.
 */
package com.privivia.qikulogin.floatingwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.util.GetItemId;

import java.util.ArrayList;
import java.util.List;

public class FloatViewService extends Service {

	static final String TAG = "FloatViewService";

	private View view;

	private WindowManager mWindowManager;

	private WindowManager.LayoutParams mLayoutParams;

	private LinearLayout content;

	private Intent serviceIntent;

	/**
	 * Static, so it keeps the base context of the most recently created instance.
	 */
	private static Context mContext;

	private LinearLayout linearLayoutLogo;

	private LinearLayout llExit;

	private LinearLayout llDeskTop;

	private GestureDetector gestureDetector;

	/**
	 * Raw screen position of the finger from the latest scroll event, combined with fInViewX/Y in
	 * updateViewPosition.
	 */
	private float fOnScreenX;

	private float fOnScreenY;

	/**
	 * Offset of the finger inside the view at press time, so a drag keeps the same point of the
	 * logo under the finger.
	 */
	private float fInViewX;

	private float fInViewY;

	private ArrayList<String> mActivityList = new ArrayList<String>();

	private static final int MESSAGE_MOVE = 0x1001;

	private static final int MESSAGE_DOWN = 0x1002;

	private static final int MESSAGE_UP = 0x1003;

	private static final int MESSAGE_CHECK = 0x1004;

	/**
	 * Not assigned in this class; exitOnClickListener calls onExit on it with no null check, so it
	 * must be set before exit is tapped.
	 */
	static OnQikuLoginListener qikuLoginListener;

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "FloatViewService onCreate!");
		
		createFloatView();

		// Runs the foreground-activity check once, after the view is attached; the handler only
		// logs the outcome.
		mHandler.sendEmptyMessage(MESSAGE_CHECK);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "FloatViewService onDestroy!");
	}

	private void createFloatView() {
		mContext = getBaseContext();
		mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
		mLayoutParams = QikuLoginApplication.getInstance().getWmParams();
		gestureDetector = new GestureDetector(mContext, gestureListener);

		view = LayoutInflater.from(mContext)
				.inflate(GetItemId.getLayoutResIDByName(mContext, "lib_desktop_layout"), null);
		llDeskTop = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(mContext, "ll_desktop"));
		linearLayoutLogo = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(mContext, "ll_logo"));
		content = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(mContext, "ll_content"));
		llExit = (LinearLayout) view.findViewById(GetItemId.getIdResIDByName(mContext, "ll_exit"));

		linearLayoutLogo.setOnClickListener(logoOnClickListener);
		linearLayoutLogo.setOnTouchListener(logoOnTouchListener);
		llExit.setOnClickListener(exitOnClickListener);

		// Later writes to x and y in updateViewPosition go to this same object before each
		// updateViewLayout.
		mLayoutParams = QikuLoginApplication.getInstance().getWmParams();
		// 设置window type 悬浮窗口的属性
		mLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		// Not focusable, so key input keeps going to the window underneath.
		mLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE; // 设置Window不会获得焦点
		mLayoutParams.format = PixelFormat.RGBA_8888;
		mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
		mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		//添加Logo图标
		mWindowManager.addView(view, mLayoutParams);
	}

	private void checkFloadView() {
		if(isContain()){
			Log.e(TAG, "应该显示");
		} else {
			Log.e(TAG, "不应该显示");
		}
	}

	/**
	 * The view must be attached when this runs, because it is removed before the service stops
	 * itself.
	 */
	public void hide() {
		mWindowManager.removeView(view);
		Log.i(TAG, "hide");
		stopSelf();
	}

	public void show() {
		Log.i(TAG, "show");
		serviceIntent = new Intent();
		serviceIntent.setClass(getBaseContext(), FloatViewService.class);
		// Starts the service with an explicit intent; if it is already running, Android does not
		// call onCreate again, so no second view is added.
		startService(serviceIntent);
	}

	View.OnClickListener exitOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			content.setVisibility(View.GONE);
			Log.i(TAG, "退出!");
			// The listener is told before hide() removes the view and stops the service.
			qikuLoginListener.onExit();
			hide();
		}
	};
	View.OnClickListener logoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the panel; any state other than GONE, including INVISIBLE, collapses it.
			if (content.getVisibility() == View.GONE) {
				content.setVisibility(View.VISIBLE);
			} else {
				content.setVisibility(View.GONE);
			}
		}

	};

	private View.OnTouchListener logoOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (null != gestureDetector && null != event) {
				return gestureDetector.onTouchEvent(event);
			}
			return false;
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown");
			// 获得按下时座标在控件中座标
			fInViewX = e.getX();
			fInViewY = e.getY();
			// Returning false lets the touch fall through to the view's own handling, so a plain
			// tap still reaches logoOnClickListener.
			return false;
		}

		public void onShowPress(MotionEvent e) {
			Log.d("OnGestureListener", "onShowPress");
		}

		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "onSingleTapUp");
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d("OnGestureListener", "onScroll");

			// 获得移动时座标在屏幕上座标
			fOnScreenX = e2.getRawX();
			fOnScreenY = e2.getRawY();
			mHandler.sendEmptyMessage(MESSAGE_MOVE);

			return true;
		}

		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress");
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}
	};

	/**
	 * 更新view位置
	 */
	private void updateViewPosition() {
		// Example: a press at 20,15 px inside the logo with the finger now at raw 300,400 gives a
		// window origin of 280,385; gravity LEFT|TOP makes x and y offsets from the top-left
		// corner.
		mLayoutParams.x = (int) (fOnScreenX - fInViewX);
		mLayoutParams.y = (int) (fOnScreenY - fInViewY);
		mWindowManager.updateViewLayout(view, mLayoutParams);
	}

	/**
	 * Created without a Looper argument, so it runs on the thread that constructs the service, and
	 * the WindowManager calls in updateViewPosition happen there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_MOVE:
				updateViewPosition();
				break;

			case MESSAGE_DOWN:
				Log.i(TAG, "Message_down...");
				break;

			case MESSAGE_UP:

				break;
			case MESSAGE_CHECK:

				checkFloadView();

				break;
			}

		}

	};

	/**
	 * 检测当前的Activity是否包含在mActivityList中
	 */

	@SuppressWarnings("deprecation")
	private boolean isContain() {
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> mRunningTaskInfo = mActivityManager.getRunningTasks(1);
		// getRunningTasks(1) returns at most the foreground task, and its top activity's class
		// name is matched against mActivityList.
		String topActivityName = mRunningTaskInfo.get(0).topActivity.getClassName();
		Log.d(TAG, "当前Activity是" + topActivityName);
		boolean isContain = false;
		for (int i = 0; i < mActivityList.size(); i++) {
			isContain = mActivityList.contains(topActivityName);
			if (isContain) {
				break;
			}
		}
		return isContain;
	}

}
