/*
 * Final step of password reset: it collects a new password twice and submits it for the account
 * passed in the "email" extra. The confirm listener checks on the UI thread that both fields are
 * filled and equal. A worker thread then calls setNewPassword and posts the UserAccount in a
 * Bundle to a main-thread Handler. On SET_ACCOUNT_SUCCESS the Handler toasts, opens the login
 * screen with the email and finishes; otherwise it shows the returned message. strAccount is the
 * state shared by the back link, the worker and the handler.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginConst;
import com.privivia.qikulogin.util.StringUtil;

public class QikuForgetPasswordSetActivity extends Activity {

	final static String TAG = "QikuForgetPasswordSetActivity";
	
	TextView tvBack;
	Button btnConfirm;
	
	EditText et_new_password;
	EditText et_confirm_new_password;
	
	/**
	 * Overwritten in onCreate with the extra; if the extra is missing it becomes null and is
	 * forwarded as such.
	 */
	String strAccount = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetItemId.getLayoutResIDByName(this,"lib_activity_forget_password_set"));
		
		tvBack = (TextView)findViewById(GetItemId.getIdResIDByName(this,"tv_goback"));
		tvBack.setOnClickListener(backListener);
		
		btnConfirm = (Button)findViewById(GetItemId.getIdResIDByName(this,"btn_confirm_new_password"));
		btnConfirm.setOnClickListener(btnConfirmListener);
		
		et_new_password = (EditText)findViewById(GetItemId.getIdResIDByName(this,"et_new_password"));
		et_confirm_new_password = (EditText)findViewById(GetItemId.getIdResIDByName(this,"et_confirm_new_password"));
		
		QikuLoginApplication.getInstance().addActivity(this);
		
		Intent intent = getIntent();
		String email = intent.getStringExtra("email");
		strAccount = email;
	}
	
	@Override
	public void onBackPressed(){
		
	}
	
	OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Goes back to the code validation screen, carrying the account so that screen can
			// show it and reuse it.
			Intent intent = new Intent(getBaseContext(),QikuForgetPasswordValidateActivity.class);
			intent.putExtra("email", strAccount);
			startActivity(intent);
			QikuForgetPasswordSetActivity.this.finish();
		}
	};
	
	OnClickListener btnConfirmListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String new_password = et_new_password.getText().toString();
			String confirm_new_password = et_confirm_new_password.getText().toString();
			// Checks run in order and stop at the first failure: "abc" with an empty confirm field
			// gives the confirm-empty toast, and "abc" with "abd" gives the mismatch toast.
			if(StringUtil.isEmpty(new_password)){
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"lib_forget_password_input_password_empty"), Toast.LENGTH_SHORT).show();
				return;
			}
			if(StringUtil.isEmpty(confirm_new_password)){
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"lib_forget_password_confirm_input_password_empty"), Toast.LENGTH_SHORT).show();
				return;
			}
			if(!new_password.equals(confirm_new_password)){
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"lib_forget_password_different_password"), Toast.LENGTH_SHORT).show();
				return;
			}
			new Thread(runnableHandleUpdateNewPassword).start();
		}
	};
	
	Runnable runnableHandleUpdateNewPassword = new Runnable() {
		
		@Override
		public void run() {
			String new_password = et_new_password.getText().toString();
			String confirm_new_password = et_confirm_new_password.getText().toString();
			// The fields are read again on the worker thread; if either is empty now, no message
			// is posted and the screen shows nothing.
			if(!StringUtil.isEmpty(new_password) && !StringUtil.isEmpty(confirm_new_password)){
				UserAccount userAccount = QikuLoginClient.getInstance().setNewPassword(strAccount, new_password);
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putSerializable("userAccount", userAccount);
				msg.setData(data);
				handlerHandleUpdateNewPasswordMessage.sendMessage(msg);
			}
		}
	};
	
	Handler handlerHandleUpdateNewPasswordMessage = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			UserAccount userAccount = (UserAccount)data.getSerializable("userAccount");
			if(userAccount == null){
				return;
			}
			// The result code is read from the Message nested inside the returned UserAccount.
			if(userAccount.getMessage().getCode() == QikuLoginConst.SET_ACCOUNT_SUCCESS){ // 设置新密码成功!
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"lib_forget_password_set_success"), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getBaseContext(),QikuLoginActivity.class);
				// Passes the account to the login screen along with the email extra.
				intent.putExtra("email", strAccount);
				startActivity(intent);
				QikuForgetPasswordSetActivity.this.finish();
			}else{
				Toast.makeText(getBaseContext(), userAccount.getMessage().getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
	};
}
