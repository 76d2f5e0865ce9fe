/*
 * Entry screen of the login flow. It forces a Japanese or Chinese locale, initialises DataStorage,
 * and goes straight to the account chooser when saved accounts exist. Otherwise it offers three
 * choices: close, email login through QikuLoginActivity, or a guest start. After the ShiWanDialog
 * confirm, runnableQuickStart creates a temporary account from a device ID on a worker thread and
 * hands it to handlerHandleAddTemporaryAccount. That handler stores the account and, once
 * write-storage permission is held, draws the guest UID and recovery code onto a template image,
 * saves it to the gallery and reports the user ID. When the permission has to be requested first,
 * onRequestPermissionsResult finishes that work from the stored list.
 */
package com.privivia.qikulogin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.ShiWanDialog;
import com.privivia.qikulogin.ShiWanDialogCallback;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginUtil;
import com.privivia.qikulogin.util.StringUtil;

import java.util.List;
import java.util.Locale;

public class QikuMainActivity extends Activity {

    static final String TAG = "MainActivity";

    public ImageView ivClose;
    public LinearLayout llQuickStart;
    public LinearLayout llEmailLogin;

    /**
     * Request code sent with the WRITE_EXTERNAL_STORAGE request and matched in
     * onRequestPermissionsResult; results with any other code go to the superclass.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;


    /**
     * Public and static, shared by every instance; it must be set before the close button calls
     * onFinish or a guest start calls onSuccess.
     */
    public static OnQikuLoginListener qikuLoginListener;

    public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener) {
        qikuLoginListener = _qikuLoginListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //获取当前系统语言
        String lang = QikuLoginUtil.getCurrentLanguage();
        Log.i(TAG, "语言:" + lang);
        //日文系统使用日文界面，其余使用中文
        Resources res = getResources();
        Locale locale;
        if (lang.equals("jp")) {
            locale = Locale.JAPAN;
        } else {
            locale = Locale.CHINESE;
        }
        // The configuration is copied, changed and applied before setContentView, so the layout
        // inflated below already uses the chosen locale's strings.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());

        setContentView(GetItemId.getLayoutResIDByName(this, "lib_fragment_start_account"));
        ivClose = (ImageView) findViewById(GetItemId.getIdResIDByName(this, "login_start_close"));
        ivClose.setOnClickListener(closeClickListener);

        llQuickStart = (LinearLayout) findViewById(GetItemId.getIdResIDByName(this, "lib_quick_start_layout"));
        llQuickStart.setOnClickListener(quickStartListener);

        llEmailLogin = (LinearLayout) findViewById(GetItemId.getIdResIDByName(this, "lib_qiku_login_layout"));
        llEmailLogin.setOnClickListener(loginListener);


        // Initialises the store before the account list is read below; the other screens reach it
        // only through DataStorage.instance().
        DataStorage.init(this);
        QikuLoginApplication.getInstance().addActivity(this);

        //是否已经有选过的账号选择登陆
        List<UserAccount> userAccountList = DataStorage.instance().getUseraccountList();
        Log.i(TAG, "本地账号列表大小:" + userAccountList.size());
        // Any saved account skips this screen. E.g. a list of size 1 starts
        // QikuSelectAccountActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes this one, even
        // though its listeners are already attached.
        if (userAccountList.size() != 0) {
            //已经有账号登陆过
            Intent intent = new Intent(this, QikuSelectAccountActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

    }

    /**
     * 关闭登陆界面
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The host is told the flow ended before QikuLoginApplication.exit() runs.
            qikuLoginListener.onFinish();
            QikuLoginApplication.getInstance().exit();
        }
    };

    /**
     * 试玩方法
     */
    View.OnClickListener quickStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only the dialog's ShiWanDialogConfirm callback leads to creating a guest account.
            ShiWanDialog dialog = new ShiWanDialog(QikuMainActivity.this);
            dialog.setShiWanDialogCallback(shiWanDialogCallback);
            dialog.show();
        }
    };

    ShiWanDialogCallback shiWanDialogCallback = new ShiWanDialogCallback() {
        @Override
        public void ShiWanDialogConfirm() {
            // The account creation is a network call, so it runs on a new thread rather than
            // blocking the UI thread.
            new Thread(runnableQuickStart).start();
        }
    };
    Runnable runnableQuickStart = new Runnable() {

        @Override
        public void run() {
            // This ID is what addTemporaryAccount receives. Its result, which may be null, goes to
            // the handler in the Message's Bundle.
            String id = QikuLoginUtil.getUniquePsuedoID();
            Log.e(TAG, "id = " + id);
            UserAccount userAccount = QikuLoginClient.getInstance().addTemporaryAccount(id);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putSerializable("userAccount", userAccount);
            msg.setData(data);
            handlerHandleAddTemporaryAccount.sendMessage(msg);
        }
    };

    /**
     * Created in a field initializer on the main thread, so it is bound to the main Looper and may
     * show toasts and call finish().
     */
    Handler handlerHandleAddTemporaryAccount = new Handler() {
        // 2.重写消息处理函数
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            UserAccount userAccount = (UserAccount) data.getSerializable("userAccount");
            if (userAccount == null) {
                return;
            }

            //本地保存信息
            DataStorage.instance().putUserAccount(userAccount);
            Log.i(TAG, "本地保存用户，= " + userAccount);

            int permissionCheck = ContextCompat.checkSelfPermission(QikuMainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without the permission, the image save and onSuccess are put off: the screen stays
            // open and the user's answer arrives in onRequestPermissionsResult.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(QikuMainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                //判断当前语音是不是日文，如果是则显示不同图片
                String lang = QikuLoginUtil.getCurrentLanguage();
                // The template drawable is chosen by language, e.g. "jp" gives
                // lib_blank_template_jp; both names must exist as drawables for
                // getDrawableResIDByName.
                String imageTemplate = "lib_blank_template";
                if (lang.equals("jp")) {
                    imageTemplate = "lib_blank_template_jp";
                }


                //游客登陆成功，保存截图
                Bitmap bitmap = QikuLoginUtil.drawTextToBitmap(getBaseContext(),
                        GetItemId.getDrawableResIDByName(getBaseContext(), imageTemplate),
                        userAccount.getTemporaryUID(),
                        userAccount.getRecoveryCode());
                QikuLoginUtil.saveImageToGallery(getBaseContext(), bitmap);
                Toast.makeText(getApplicationContext(),
                        GetItemId.getStringResIDByName(getBaseContext(), "lib_dialog_shiwan_save_picture_success"),
                        Toast.LENGTH_LONG).show();

                Log.i(TAG, "登陆成功，用户ID = " + userAccount.getUserId());
                // Reported only after the image is saved; finish() then closes this screen.
                qikuLoginListener.onSuccess(userAccount.getUserId());
                finish();
            }


        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 用户同意你访问相册权限了
                    //游客登陆成功，保存截图
                    Log.i(TAG, "用户同意你访问相册权限了");
                    List<UserAccount> userAccountList = DataStorage.instance().getUseraccountList();
                    // The freshly added account is not passed here, so it is looked up again in
                    // the stored list.
                    if (userAccountList.size() > 0) {
                        // The guest just made is the last one saved: only it is drawn and reported.
                        for (int i = userAccountList.size() - 1; i >= 0; i--) {
                            UserAccount userAccount = userAccountList.get(i);
                            // Entries lacking either value are skipped. E.g. with two stored
                            // accounts where only the first has both values, index 1 is skipped
                            // and index 0 is drawn.
                            if (StringUtil.isNotEmpty(userAccount.getTemporaryUID())
                                    && StringUtil.isNotEmpty(userAccount.getRecoveryCode())) {

                                //判断当前语音是不是日文，如果是则显示不同图片
                                String lang = QikuLoginUtil.getCurrentLanguage();
                                String imageTemplate = "lib_blank_template";
                                if (lang.equals("jp")) {
                                    imageTemplate = "lib_blank_template_jp";
                                }
                                Bitmap bitmap = QikuLoginUtil.drawTextToBitmap(getBaseContext(),
                                        GetItemId.getDrawableResIDByName(getBaseContext(), imageTemplate),
                                        userAccount.getTemporaryUID(),
                                        userAccount.getRecoveryCode());
                                QikuLoginUtil.saveImageToGallery(getBaseContext(), bitmap);
                                Toast.makeText(getApplicationContext(),
                                        GetItemId.getStringResIDByName(getBaseContext(), "lib_dialog_shiwan_save_picture_success"),
                                        Toast.LENGTH_LONG).show();
                                Log.i(TAG, "登陆成功，用户ID = " + userAccount.getUserId());
                                qikuLoginListener.onSuccess(userAccount.getUserId());
                                finish();
                                // break stops after one image, one onSuccess call and one finish.
                                break;
                            }

                        }
                    }

                } else {
                    // 用户拒绝了
                    Toast.makeText(this, GetItemId.getStringResIDByName(getBaseContext(), "lib_dialog_shiwan_need_grant"), Toast.LENGTH_SHORT).show();
                }
                // return keeps the handled code out of the superclass call under default.
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The back key is ignored; the close icon, which calls onFinish, is the way out.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 邮箱登陆方法
     */


    View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //进入邮箱老号登陆页面
            Log.i(TAG, "邮箱登陆");
            // Opens QikuLoginActivity without the "email" extra, so its account field starts
            // empty.
            Intent intent = new Intent(QikuMainActivity.this, QikuLoginActivity.class);
            startActivity(intent);
            finish();

        }
    };


    /**
     * Static entry point for the host: it starts this screen from the given Context, while the
     * listener is set separately through setQikuLoginListener.
     */
    public static void startQikuLoginSDKActivity(Context context) {
        Intent intent = new Intent(context, QikuMainActivity.class);
        context.startActivity(intent);
    }
}
