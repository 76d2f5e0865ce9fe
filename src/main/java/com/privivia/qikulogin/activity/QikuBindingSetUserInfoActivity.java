/*
 * Final binding step: takes a nickname and password and upgrades the temporary account to a full
 * account with the email confirmed earlier. The register listener rejects an empty nickname or
 * password, then starts a thread. That thread calls upgradeUser and posts the returned account to
 * a main-thread handler. On SET_ACCOUNT_SUCCESS the handler replaces the stored copy of the
 * account, reports the user id to the static listener and finishes. Otherwise it shows the
 * server's message. setQikuLoginListener must be called before a success arrives, because the
 * handler calls the listener directly.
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

public class QikuBindingSetUserInfoActivity extends Activity {
	TextView tvBack;
	Button btnRegAndEnter;
	
	TextView tv_account_descp;
	EditText et_name, et_password;
	
	/**
	 * Holds the email from the intent; it is shown in the description, sent as the account name
	 * and passed back on the back button.
	 */
	String strAccount = "";
	
	UserAccount selectedUserAccount;
	
	/**
	 * 登陆接口
	 */
	static OnQikuLoginListener qikuLoginListener;
	
	public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener){
		qikuLoginListener = _qikuLoginListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(GetItemId.getLayoutResIDByName(this, "lib_activity_binding_set_user_info"));
		
		tvBack = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_goback"));
		tvBack.setOnClickListener(backListener);
		btnRegAndEnter = (Button) findViewById(GetItemId.getIdResIDByName(this, "btn_regist"));
		btnRegAndEnter.setOnClickListener(regAndEnterListener);
		
		tv_account_descp = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_account_descp"));
		
		et_name = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_name"));
		et_password = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_password"));
		
		QikuLoginApplication.getInstance().addActivity(this);
		
		Intent intent= getIntent();
		String email = intent.getStringExtra("email");

		selectedUserAccount = (UserAccount) intent.getSerializableExtra("selectedUserAccount");
		
		strAccount = email;
		
		// The resource string is used as a format pattern, and String.format inserts the email
		// into its placeholder.
		String strEmail = getResources().getString(GetItemId.getStringResIDByName(this, "lib_set_user_info_descp"));
		String strShowDescp = String.format(strEmail, email);
		
		tv_account_descp.setText(strShowDescp);
		
		
	}
	
	/**
	 * The system back key is ignored; the back view returns to the validation screen instead.
	 */
	@Override
	public void onBackPressed() {  
	}
	
	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The account and email are passed back so the validation screen can show the address
			// again; reopening it also starts a fresh countdown there.
			Intent intent = new Intent(QikuBindingSetUserInfoActivity.this,
					QikuBindingValidateActivity.class);
			
			Bundle bd = new Bundle();
			bd.putSerializable("selectedUserAccount", selectedUserAccount);
			bd.putString("email", strAccount);
			
			intent.putExtras(bd);
			
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener regAndEnterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String nickname = et_name.getText().toString();
			String password = et_password.getText().toString();
			// The nickname is checked first, so with both fields empty only the nickname toast
			// appears.
			if (StringUtil.isEmpty(nickname)) {
				Toast.makeText(QikuBindingSetUserInfoActivity.this, GetItemId.getStringResIDByName(QikuBindingSetUserInfoActivity.this, "lib_nickname_empty"), Toast.LENGTH_SHORT).show();
				
				return;
			}
			
			if (StringUtil.isEmpty(password)) {
				Toast.makeText(QikuBindingSetUserInfoActivity.this, GetItemId.getStringResIDByName(QikuBindingSetUserInfoActivity.this, "lib_password_empty"), Toast.LENGTH_SHORT).show();
				
				return;
			}
			
			new Thread(runnableHandleUpgradeUserAccount).start();
		}
	};
	
	Runnable runnableHandleUpgradeUserAccount = new Runnable(){

		@Override
		public void run() {
			// The request combines the email, typed password and nickname with the temporary UID
			// and recovery code of the account being upgraded.
			UserAccount userAccount = QikuLoginClient.getInstance().upgradeUser(
					new UserAccount(strAccount, et_password.getText().toString(), et_name.getText().toString(),
						selectedUserAccount.getTemporaryUID(), selectedUserAccount.getRecoveryCode())
					);
			// The typed password is copied onto the returned account before it is stored at the
			// success branch.
			if (userAccount != null) {
				userAccount.setPassword(et_password.getText().toString());
			}
			
			Message msg = new Message();
			
			Bundle bd = new Bundle();
			bd.putSerializable("userAccount", userAccount);
			msg.setData(bd);
			
			handlerUpgradeUserAccountAndEnterMessage.sendMessage(msg);
		}
		
	};
	
	Handler handlerUpgradeUserAccountAndEnterMessage = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			Bundle bd = msg.getData();
			
			UserAccount userAccount = (UserAccount) bd.getSerializable("userAccount");
			// A null account means no response to act on, so nothing is shown.
			if (userAccount == null){
				return;
			}
			
			// Success is read from the message nested in the returned account, not from the
			// account itself.
			if (userAccount.getMessage().getCode() == QikuLoginConst.SET_ACCOUNT_SUCCESS) {
				Toast.makeText(QikuBindingSetUserInfoActivity.this, 
						GetItemId.getStringResIDByName(QikuBindingSetUserInfoActivity.this, "api_regist_success"), Toast.LENGTH_SHORT).show();
				
				// Any stored entry with this user id is removed before the upgraded account is
				// stored.
				DataStorage.instance().removeUserAccountByUserId(userAccount.getUserId());
				DataStorage.instance().putUserAccount(userAccount);
				
				Log.i("QikuLoginCallback", "登陆成功，用户ID = " + userAccount.getUserId());
				// The listener receives only the user id.
				qikuLoginListener.onSuccess(userAccount.getUserId());
				
				finish();
			}else{
				// On failure the server's own message text is shown and the screen stays open for
				// another attempt.
				Toast.makeText(QikuBindingSetUserInfoActivity.this, userAccount.getMessage().getMessage(), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	};
}
