/*
 * Shows the login library's start screen and routes the user either to account selection, to the
 * email login screen, or through a quick-start flow that creates a temporary account. Layout and
 * view IDs are looked up by resource name through GetItemId. Quick start runs in a fixed order:
 * the dialog's confirm starts a background thread, which fetches the advertising ID and asks
 * QikuLoginClient for a temporary account. The result is posted to a main-thread handler, which
 * stores the account, saves an image of its credentials to the gallery and reports success to the
 * static listener. setQikuLoginListener must be called first, because both the close button and
 * quick start call that listener.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.privivia.qikulogin.DesktopLayout;
import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.ShiWanDialog;
import com.privivia.qikulogin.ShiWanDialogCallback;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginUtil;

import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity {

    public ImageView ivClose;               // 关闭按钮
    public LinearLayout llQuickStart;       // 快速开始按钮布局
    public LinearLayout llEmailLogin;       // 刻库登陆布局
    /**
     * Static, so host code can set it before this activity exists, and every instance of the
     * screen shares it.
     */
    public static OnQikuLoginListener qikuLoginListener;        // 刻库登陆回调
    static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GetItemId.getLayoutResIDByName(this, "lib_fragment_start_account"));

        // 关闭按钮添加点击事件
        ivClose = (ImageView) findViewById(GetItemId.getIdResIDByName(this, "login_start_close"));
        ivClose.setOnClickListener(closeClickListener);

        // 快速开始按钮点击事件
        llQuickStart = (LinearLayout) findViewById(GetItemId.getIdResIDByName(this, "lib_quick_start_layout"));
        llQuickStart.setOnClickListener(quickStartListener);

        // 刻库登陆按钮点击事件
        llEmailLogin = (LinearLayout) findViewById(GetItemId.getIdResIDByName(this, "lib_qiku_login_layout"));
        llEmailLogin.setOnClickListener(loginListener);

        // Must run before the DataStorage.instance() calls below and in the handler.
        DataStorage.init(this);

        // 将this加入到QikuLoginApplication队列中
        QikuLoginApplication.getInstance().addActivity(this);

        // 判断本地是否已有账号存在，如果有则跳入QikuSelectAccountActivity
        List<UserAccount> userAccountList = DataStorage.instance().getUseraccountList();
        Log.i(TAG, "本地账号列表大小:" + userAccountList.size());
        // An empty list keeps the user here. Otherwise selection is opened on top, and this
        // activity is not finished, so it stays beneath it in the back stack.
        if(userAccountList.size() != 0) {
            Intent intent = new Intent(MainActivity.this, QikuSelectAccountActivity.class);
            // 如果目标Activity已在栈中，则清除其上的所有Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    // 屏蔽返回键
    @Override
    public void onBackPressed() {
        // Leaving out the super call makes the Back key do nothing, so the close button is the
        // only way out of this screen.
        return;
    }

    // 关闭按钮点击事件
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 回调onFinish函数
            qikuLoginListener.onFinish();
            // 关闭所有的SDK Activity
            QikuLoginApplication.getInstance().exit();
            // 取消浮窗显示
            DesktopLayout.getInstance().hide();
        }
    };

    // 快速开始按钮点击事件
    View.OnClickListener quickStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 请求是否创建小号弹出框
            ShiWanDialog dialog = new ShiWanDialog(MainActivity.this); // 创建一个dialog
            // The callback is set before show() so that a confirm in the dialog reaches
            // runnableQuickStart.
            dialog.setShiWanDialogCallback(shiWanDialogCallback);
            dialog.show(); // 显示
        }
    };

    // 刻库登陆按钮点击事件
    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "邮箱登陆");
            Intent intent = new Intent(MainActivity.this, QikuLoginActivity.class);
            startActivity(intent);
        }
    };


    /**
     * Whatever is stored here is used by every later close and quick-start success, until it is
     * replaced.
     */
    public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener) {
        qikuLoginListener = _qikuLoginListener;
    }

    // 创建弹出窗确认回调
    ShiWanDialogCallback shiWanDialogCallback = new ShiWanDialogCallback() {
        @Override
        public void ShiWanDialogConfirm() {
            // 创建一个线程, 去调用添加临时账号的接口
            Thread thread = new Thread(runnableQuickStart);
            thread.start();
        }
    };

    // 获取idfa并且创建临时账号
    Runnable runnableQuickStart = new Runnable() {
        @Override
        public void run() {
            // 在线程中获取idfa
            AdvertisingIdClient.Info adInfo = null;
            try {
                // Each of the three exceptions is only printed, which leaves adInfo null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getBaseContext());
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }
            // 获取失败时无法创建临时账号
            if (adInfo == null) {
                // Returning here sends no message, so the handler never runs for this attempt.
                return;
            }
            final String idfa = adInfo.getId();
            Log.i(TAG, "idfa = " + idfa);

            // The result, which may be null, travels to the handler as a Serializable in the
            // message's Bundle.
            UserAccount userAccount = QikuLoginClient.getInstance().addTemporaryAccount(idfa);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putSerializable("userAccount", userAccount);
            msg.setData(data);
            // The handler is built with the no-arg constructor during field initialisation on the
            // main thread. Its handleMessage therefore runs on the main thread, where the toast
            // and window calls are allowed.
            handlerHandleAddTemporaryAccount.sendMessage(msg);
        }
    };

    // 处理添加添加临时账号结果的handler
    Handler handlerHandleAddTemporaryAccount = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            UserAccount userAccount = (UserAccount) data.getSerializable("userAccount");
            if(userAccount == null) {
                // A null account, meaning creation failed, ends the flow without storing anything
                // or calling the listener.
                return;
            }

            // 把新的用户数据保存到本地
            DataStorage.instance().putUserAccount(userAccount);

            // 保存图片到本地
            Bitmap bitmap = QikuLoginUtil.drawTextToBitmap(getBaseContext(), GetItemId.getDrawableResIDByName(getBaseContext(), "lib_blank_template"),
                    userAccount.getTemporaryUID(), userAccount.getRecoveryCode());
            QikuLoginUtil.saveImageToGallery(getBaseContext(), bitmap);
            // 弹出吐司，通知用户图片已保存
            Toast.makeText(getApplicationContext(), GetItemId.getStringResIDByName(getBaseContext(), "lib_dialog_shiwan_save_picture_success"), Toast.LENGTH_LONG).show();

            //调用onSuccess回调
            Log.i(TAG, "登陆成功，用户ID = " + userAccount.getUserId());
            // The listener gets only the user ID, and only after the account has been stored and
            // the image saved.
            MainActivity.qikuLoginListener.onSuccess(userAccount.getUserId());

            // 显示浮窗
            DesktopLayout.getInstance().show();
        }
    };

    // 启动登陆界面
    public static void startQikuLoginSDKActivity(Context context) {
        // Public entry point for host code; it opens this start screen from the given context.
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }
}
