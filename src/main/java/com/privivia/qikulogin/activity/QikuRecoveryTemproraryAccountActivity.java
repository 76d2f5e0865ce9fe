/*
 * Guest-account recovery screen. The user enters a guest UID and a recovery code, both checked for
 * emptiness on the UI thread. runnableGuestLogin sends them to QikuLoginClient.guestLogin on a
 * worker thread, and the result returns as a serialized UserAccount in a Message to
 * handlerHandleGuestLogin on the main thread. The handler toasts the outcome and, on
 * LOGIN_SUCCESS, saves the account to DataStorage, passes its user ID to the static listener and
 * finishes.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginConst;
import com.privivia.qikulogin.util.StringUtil;

/**
 * 找回游客账号
 */

public class QikuRecoveryTemproraryAccountActivity extends Activity {
	TextView tvBack;
	Button btnConfirm;
	EditText et_uid;
	EditText et_recovery_code;

	/**
	 * Each screen keeps its own static listener, so this one needs its own setQikuLoginListener
	 * call before a success arrives.
	 */
	static OnQikuLoginListener qikuLoginListener;

	public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener) {
		qikuLoginListener = _qikuLoginListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetItemId.getLayoutResIDByName(this, "lib_activity_find_temporary_account"));
		tvBack = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_goback"));
		tvBack.setOnClickListener(backListener);
		btnConfirm = (Button) findViewById(GetItemId.getIdResIDByName(this, "btn_confirm"));
		btnConfirm.setOnClickListener(btnConfirmListener);
		et_uid = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_uid"));
		et_recovery_code = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_recovery_code"));
		QikuLoginApplication.getInstance().addActivity(this);
	}

	/**
	 * The back key is ignored; tv_goback returns to the email login screen instead.
	 */
	@Override
	public void onBackPressed() {
	}

	//返回
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), QikuLoginActivity.class);
			startActivity(intent);
			finish();
		}
	};


	/**
	 * 找回游客账号
	 */
	View.OnClickListener btnConfirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The UID is checked before the recovery code, so with both fields empty only the UID
			// toast appears.
			String uid = et_uid.getText().toString();
			String recoveryCode = et_recovery_code.getText().toString();
			//游客UID不能为空
			if (StringUtil.isEmpty(uid)) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "lib_find_temporary_account_uid"), Toast.LENGTH_SHORT).show();
				return;
			}
			//恢复码不能为空
			if (StringUtil.isEmpty(recoveryCode)) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "lib_find_temporary_account_recovery_code"), Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread(runnableGuestLogin).start();
		}
	};

	Runnable runnableGuestLogin = new Runnable() {

		@Override
		public void run() {
			// The fields are read again on the worker thread. Unlike the email login, nothing is
			// copied onto the returned account before it is sent on.
			UserAccount userAccount = QikuLoginClient.getInstance().guestLogin(et_uid.getText().toString(), et_recovery_code.getText().toString());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putSerializable("userAccount", userAccount);
			msg.setData(data);
			handlerHandleGuestLogin.sendMessage(msg);
		}

	};

	/**
	 * Bound to the main Looper because it is created during activity construction on the main
	 * thread. A null account from the client is dropped without any toast.
	 */
	Handler handlerHandleGuestLogin = new Handler() {
		// 2.重写消息处理函数
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			UserAccount userAccount = (UserAccount) data.getSerializable("userAccount");
			if (userAccount == null) {
				return;
			}
			// EMAIL_NOT_EXIST reuses the email login's not-found text; any code other than it and
			// LOGIN_SUCCESS shows the server's own message text.
			if (userAccount.getMessage().getCode() == QikuLoginConst.EMAIL_NOT_EXIST) {
				//用户不存在
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "api_login_email_not_exist"), Toast.LENGTH_SHORT).show();
			} else if (userAccount.getMessage().getCode() == QikuLoginConst.LOGIN_SUCCESS) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "api_login_sucsess"), Toast.LENGTH_SHORT).show();
				//登陆成功
				//本地保存信息
				DataStorage.instance().putUserAccount(userAccount);

				Log.i("QikuLoginCallback", "登陆成功，用户ID = " + userAccount.getUserId());
				// Same success path as the email login: save the account, report its ID, then
				// finish.
				qikuLoginListener.onSuccess(userAccount.getUserId());

				finish();

			} else {
				Toast.makeText(getBaseContext(), userAccount.getMessage().getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
