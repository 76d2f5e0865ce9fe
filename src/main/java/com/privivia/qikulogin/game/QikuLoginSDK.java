/*
 * Gives the game a single call that starts the SDK. loginForGame passes one listener to the static
 * setter on each screen class, and to the floating DesktopLayout once it is set up with the game's
 * context. It then opens the start screen through QikuMainActivity. The class is an eager
 * singleton with a private constructor, so getInstance always returns the same object.
 */
package com.privivia.qikulogin.game;

import android.content.Context;

import com.privivia.qikulogin.DesktopLayout;
import com.privivia.qikulogin.activity.MainActivity;
import com.privivia.qikulogin.activity.QikuBindingSetUserInfoActivity;
import com.privivia.qikulogin.activity.QikuLoginActivity;
import com.privivia.qikulogin.activity.QikuMainActivity;
import com.privivia.qikulogin.activity.QikuRecoveryTemproraryAccountActivity;
import com.privivia.qikulogin.activity.QikuSelectAccountActivity;
import com.privivia.qikulogin.activity.QikuSetUserInfoActivity;

/**
 * The game's entry point: hands the listener to every screen that reports a result and to the
 * floating window, then opens the start screen.
 */
public class QikuLoginSDK {
    private static final QikuLoginSDK instance = new QikuLoginSDK();

    private QikuLoginSDK() {
    }

    public static QikuLoginSDK getInstance() {
        return instance;
    }

    public void loginForGame(Context context, OnQikuLoginListener listener) {
        QikuMainActivity.setQikuLoginListener(listener);
        MainActivity.setQikuLoginListener(listener);
        QikuLoginActivity.setQikuLoginListener(listener);
        QikuSelectAccountActivity.setQikuLoginListener(listener);
        QikuSetUserInfoActivity.setQikuLoginListener(listener);
        QikuRecoveryTemproraryAccountActivity.setQikuLoginListener(listener);
        QikuBindingSetUserInfoActivity.setQikuLoginListener(listener);
        // init gets the game's context before getInstance is asked for the floating window. The
        // start screen opens last, once every listener is in place.
        DesktopLayout.init(context);
        DesktopLayout.getInstance().setQikuLoginListener(listener);
        QikuMainActivity.startQikuLoginSDKActivity(context);
    }
}
