/*
 * Email-and-password login screen. onCreate inflates a layout looked up by name, wires four
 * navigation links and the login button, and fills the account field from the "email" intent
 * extra. Pressing login validates the inputs on the UI thread. runnableLogin then calls
 * QikuLoginClient.login on a new thread and posts the result, a serialized UserAccount, in a
 * Message to handlerHandleLogin. The handler shows a toast; on success it stores the account in
 * DataStorage, reports the user ID through the static listener and finishes.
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
import com.privivia.qikulogin.util.QikuLoginUtil;
import com.privivia.qikulogin.util.StringUtil;

import java.util.List;

/**
 * 邮箱登陆
 */
public class QikuLoginActivity extends Activity {

	static final String TAG = "QikuLoginActivity";

	TextView tvBack;
	Button btnRegist;
	Button btnLogin;
	TextView tvForgetPassword;
	TextView tvFindTemporaryAaccount;
	EditText editTextAccount;
	EditText editTextPassword;

	/**
	 * Static, so it is shared by every instance and is set from outside through
	 * setQikuLoginListener; the success branch of handlerHandleLogin calls onSuccess on it.
	 */
	static OnQikuLoginListener qikuLoginListener;

	public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener) {
		qikuLoginListener = _qikuLoginListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layouts and view IDs are resolved by name at runtime through GetItemId, so the resources
		// must exist under exactly these names.
		setContentView(GetItemId.getLayoutResIDByName(this, "lib_fragment_local_login"));
		tvBack = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_goback"));
		tvBack.setOnClickListener(backListener);
		btnRegist = (Button) findViewById(GetItemId.getIdResIDByName(this, "btn_regist"));
		btnRegist.setOnClickListener(btnRegistListemer);
		tvForgetPassword = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_forget_password"));
		tvForgetPassword.setOnClickListener(btnForgetPasswordListemer);
		tvFindTemporaryAaccount = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_find_temporary_account"));
		tvFindTemporaryAaccount.setOnClickListener(tvRecoveryTemproraryAccountListemer);
		btnLogin = (Button) findViewById(GetItemId.getIdResIDByName(this, "btn_login"));
		btnLogin.setOnClickListener(btnLoginListemer);
		editTextAccount = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_account"));
		editTextPassword = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_password"));

		// Adds this screen to the application's activity list, the same list the main screen's
		// close button hands to exit().
		QikuLoginApplication.getInstance().addActivity(this);

		Intent intent = getIntent();
		// When the screen is opened without the extra, as from QikuMainActivity or the recovery
		// screen's back link, setText receives null and the field starts empty.
		String email = intent.getStringExtra("email");
		editTextAccount.setText(email);
	}

	/**
	 * Empty body, so the system back key does nothing; this screen is left through its links or
	 * through a successful login.
	 */
	@Override
	public void onBackPressed() {
	}

	//返回
	View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Back goes to the account chooser when DataStorage holds any saved account, otherwise
			// to the start screen; e.g. one stored account opens QikuSelectAccountActivity.
			List<UserAccount> userAccountList = DataStorage.instance().getUseraccountList();
			if (userAccountList.size() == 0) {
				//没有任何已经登陆的账号
				Intent intent = new Intent(getBaseContext(), QikuMainActivity.class);
				startActivity(intent);
				finish();
			} else {
				//有登陆过的账号
				Intent intent = new Intent(getBaseContext(), QikuSelectAccountActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};
	//注册
	View.OnClickListener btnRegistListemer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), QikuInputAccountActivity.class);
			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener btnForgetPasswordListemer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), QikuForgetPasswordActivity.class);
			startActivity(intent);
			finish();
		}
	};
	View.OnClickListener tvRecoveryTemproraryAccountListemer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), QikuRecoveryTemproraryAccountActivity.class);
			startActivity(intent);
			finish();
		}
	};
	//登陆
	View.OnClickListener btnLoginListemer = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks run in order and stop at the first failure, so an empty email shows only
			// the empty-account toast even if the password is also empty.
			String email = editTextAccount.getText().toString();
			String password = editTextPassword.getText().toString();
			//邮箱地址不能为空
			if (StringUtil.isEmpty(email)) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "lib_account_empty"), Toast.LENGTH_SHORT).show();
				return;
			}
			//邮箱地址格式不正确
			if (!QikuLoginUtil.isEmailFormat(email)) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "lib_input_account_error"), Toast.LENGTH_SHORT).show();
				return;
			}

			//密码不能为空
			if (StringUtil.isEmpty(password)) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "lib_password_empty"), Toast.LENGTH_SHORT).show();
				return;
			}


			// The network login runs off the UI thread, so the screen stays responsive while the
			// request is made.
			new Thread(runnableLogin).start();

		}
	};

	Runnable runnableLogin = new Runnable() {

		@Override
		public void run() {
			// The fields are read again on the worker thread. The typed password is copied onto
			// the returned account, so the copy stored later carries it.
			UserAccount userAccount = QikuLoginClient.getInstance().login(editTextAccount.getText().toString(), editTextPassword.getText().toString());
			if (userAccount != null) {
				userAccount.setPassword(editTextPassword.getText().toString());
			}
			// The result reaches the UI thread as a Message with the account in its data Bundle; a
			// null account is still sent, and the handler drops it without a toast.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putSerializable("userAccount", userAccount);
			msg.setData(data);
			handlerHandleLogin.sendMessage(msg);
		}

	};

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so it
	 * is bound to the main Looper and handleMessage may show toasts and call finish().
	 */
	Handler handlerHandleLogin = new Handler() {
		// 2.重写消息处理函数
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			UserAccount userAccount = (UserAccount) data.getSerializable("userAccount");
			if (userAccount == null) {
				return;
			}
			// EMAIL_NOT_EXIST gets a fixed localized text and LOGIN_SUCCESS saves and reports the
			// account; any other code shows the server text from getMessage().getMessage().
			if (userAccount.getMessage().getCode() == QikuLoginConst.EMAIL_NOT_EXIST) {
				//用户不存在
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "api_login_email_not_exist"), Toast.LENGTH_SHORT).show();
			} else if (userAccount.getMessage().getCode() == QikuLoginConst.LOGIN_SUCCESS) {
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(), "api_login_sucsess"), Toast.LENGTH_SHORT).show();
				//登陆成功
				//本地保存信息
				DataStorage.instance().putUserAccount(userAccount);
				Log.i(TAG, "本地保存用户，= " + userAccount);

				Log.i("QikuLoginCallback", "登陆成功，用户ID = " + userAccount.getUserId());
				// The host receives only the user ID; this screen then finishes without starting
				// another.
				qikuLoginListener.onSuccess(userAccount.getUserId());

				finish();

			} else {
				Toast.makeText(getBaseContext(), userAccount.getMessage().getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
