/*
 * Lets the user request a password reset for an email account. onCreate wires the back link and
 * confirm button, and prefills the account from an "email" extra. A confirm click checks the email
 * format on the UI thread; a worker thread then calls forgetPasswordInit and posts the returned
 * Message in a Bundle to a Handler. That Handler runs on the main thread and either shows a toast
 * or opens the validation screen with the same email. The hardware back key does nothing, so the
 * user leaves through the back link, which starts the login screen.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.model.Message;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginConst;
import com.privivia.qikulogin.util.QikuLoginUtil;
import com.privivia.qikulogin.util.StringUtil;

public class QikuForgetPasswordActivity extends Activity {

	final static String TAG = "QikuForgetPasswordActivity";
	
	TextView tvBack;
	EditText editTextAccount;
	Button btnConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetItemId.getLayoutResIDByName(this,"lib_activity_forget_password"));
		
		tvBack = (TextView)findViewById(GetItemId.getIdResIDByName(this,"tv_goback"));
		tvBack.setOnClickListener(backListener);
		
		editTextAccount = (EditText)findViewById(GetItemId.getIdResIDByName(this,"et_account"));
		
		btnConfirm = (Button)findViewById(GetItemId.getIdResIDByName(this,"btn_confirm"));
		btnConfirm.setOnClickListener(btnConfirmListener);
		
		// Registers this screen with the application singleton, which also holds the other screens
		// of the flow.
		QikuLoginApplication.getInstance().addActivity(this);
		
		Intent intent = getIntent();
		// Filled when the validation screen sends the user back, so the account need not be typed
		// again; an empty or missing extra leaves the field blank.
		String email = intent.getStringExtra("email");
		if(!StringUtil.isEmpty(email)){
			editTextAccount.setText(email);
		}
	}
	
	/**
	 * The empty override swallows the back key, so tvBack is the only way to leave.
	 */
	@Override
	public void onBackPressed(){
		
	}
	
	OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(QikuForgetPasswordActivity.this,QikuLoginActivity.class);
			startActivity(intent);
			QikuForgetPasswordActivity.this.finish();
		}
	};
	
	OnClickListener btnConfirmListener = new OnClickListener() {

		public void onClick(View v) {
			String email = editTextAccount.getText().toString();
			if(QikuLoginUtil.isEmailFormat(email)){
				// The network call runs off the UI thread, and the runnable reads the field again,
				// so the text sent is whatever the box holds when the thread runs.
				new Thread(runnableHandleForgetPasswordEmail).start();
			}else{
				Toast.makeText(QikuForgetPasswordActivity.this,GetItemId.getStringResIDByName(QikuForgetPasswordActivity.this,"lib_input_bind_account_error"), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	Runnable runnableHandleForgetPasswordEmail = new Runnable() {
		
		@Override
		public void run() {
			Message message = QikuLoginClient.getInstance().forgetPasswordInit(editTextAccount.getText().toString());
			android.os.Message msg = new android.os.Message();
			Bundle data = new Bundle();
			data.putSerializable("message", message);
			msg.setData(data);
			handlerHandleForgetPasswordEmailMessage.sendMessage(msg);
		}
	};
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and start activities.
	 */
	Handler handlerHandleForgetPasswordEmailMessage = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			Message message = (Message) data.getSerializable("message");
			// A null result ends handling without any feedback to the user.
			if(message == null){
				return;
			}
			if(message.getCode() == QikuLoginConst.EMAIL_NOT_EXIST){ // 账号不存在!
				Toast.makeText(QikuForgetPasswordActivity.this, GetItemId.getStringResIDByName(QikuForgetPasswordActivity.this,"api_account_not_exist"), Toast.LENGTH_SHORT).show();
				return;
			}else if(message.getCode() == QikuLoginConst.FORGET_PASSWORD_INIT){ // 进入下一步
				Intent intent = new Intent(QikuForgetPasswordActivity.this,QikuForgetPasswordValidateActivity.class);
				intent.putExtra("email", editTextAccount.getText().toString());
				startActivity(intent);
				QikuForgetPasswordActivity.this.finish();
			}else{
				// Any other code shows the message text that came back from the client.
				Toast.makeText(QikuForgetPasswordActivity.this, message.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
	};
}
