/*
 * Passes login callbacks on to a Unity scene. loginForgame stores the receiving game object and
 * method names in static fields, then starts the login on the UI thread. The static listener later
 * forwards each callback to those names with UnitySendMessage.
 */
package com.privivia.qikulogin.game;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class QikuSDKForUnityActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and handed to the login SDK in place of the activity passed to loginForgame,
     * so onCreate must have run first.
     */
    static Context mContext = null;    // 上下文
    static String mGameObjrct = null;  // 回调是发送消息的游戏对象
    static String mOnSuccess = null;   // 登录成功回调的游戏方法
    static String mOnFinish = null;    // 完成登录前回调的游戏方法
    static String mOnExit = null;      // 退出回调的游戏方法

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.i("QikuSDKForUnityActivity", "onCreate!!!!!!!!!");
    }

    /**
     * 接收渠酷登录回调
     */
    private static OnQikuLoginListener onQikuLoginListener = new OnQikuLoginListener() {
        @Override
        public void onSuccess(String s) {
            Log.i("QikuSDKForUnityActivity", "用户ID = " + s);

            // 发送消息给unity  参数1：游戏物体名称  参数2：调用物体的方法名  参数3：传递的数据
            UnityPlayer.UnitySendMessage(mGameObjrct, mOnSuccess, s);
        }

        @Override
        public void onFinish() {
            Log.i("QikuSDKForUnityActivity", "用户关闭");

            // 发送消息给unity  参数1：游戏物体名称  参数2：调用物体的方法名  参数3：传递的数据
            UnityPlayer.UnitySendMessage(mGameObjrct, mOnFinish, "");
        }

        @Override
        public void onExit() {
            Log.i("QikuSDKForUnityActivity", "用户退出 ");

            // 发送消息给unity  参数1：游戏物体名称  参数2：调用物体的方法名  参数3：传递的数据
            UnityPlayer.UnitySendMessage(mGameObjrct, mOnExit, "");
        }
    };

    /**
     * 调用渠酷登录
     * @param activity  unity当前添加脚本的Activity
     * @param gameObject  发送消息的游戏对象名称
     * @param onSuccess  登录成功回调的游戏方法
     * @param onFinish  完成登录前回调的游戏方法
     * @param onExit  退出回调的游戏
     */
    public void loginForgame(Activity activity,String gameObject,String onSuccess,String onFinish,String onExit){
        // These static fields are shared by every instance, so a later call redirects the
        // callbacks of any login still pending.
        mGameObjrct = gameObject;
        mOnSuccess = onSuccess;
        mOnFinish = onFinish;
        mOnExit = onExit;
        // 在主线程中调用登录
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity argument is used only to reach the UI thread.
                QikuLoginSDK.getInstance().loginForGame(mContext, onQikuLoginListener);
            }
        });

    }


}
