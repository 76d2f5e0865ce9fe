/*
 * Registration step that takes an email account and asks the server whether it is still free. A
 * confirm click checks the format on the UI thread. A worker thread then calls isExistEmail and
 * posts the Message in a Bundle to a main-thread Handler. Only an EMAIL_NOT_EXIST reply opens
 * QikuSetUserInfoActivity with the email as the "email" extra. The back key does nothing, and the
 * back link starts the login screen.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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

public class QikuInputAccountActivity extends Activity {

	final static String TAG="QikuInputAccountAct";
	
	TextView tvBack;
	EditText editTextAccount;
	Button btnConfirm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetItemId.getLayoutResIDByName(this,"lib_activity_input_account"));
		
		tvBack = (TextView)findViewById(GetItemId.getIdResIDByName(this,"tv_goback"));
		tvBack.setOnClickListener(backListener);
		
		editTextAccount = (EditText)findViewById(GetItemId.getIdResIDByName(this,"et_account"));
		
		btnConfirm = (Button)findViewById(GetItemId.getIdResIDByName(this,"btn_confirm"));
		btnConfirm.setOnClickListener(btnConfirmListener);
		
		QikuLoginApplication.getInstance().addActivity(this);
	}
	
	@Override
	public void onBackPressed(){
		
	}
	
	OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(),QikuLoginActivity.class);
			startActivity(intent);
			QikuInputAccountActivity.this.finish();
		}
	};

	OnClickListener btnConfirmListener = new OnClickListener() {

		public void onClick(View v) {
			String email = editTextAccount.getText().toString();
			// A malformed address shows a toast and never reaches the client.
			if(!QikuLoginUtil.isEmailFormat(email)){
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"lib_input_account_error"), Toast.LENGTH_SHORT).show();
			}else{
				new Thread(runnableHandleEmail).start();
			}
		}
	};
	
	Runnable runnableHandleEmail = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG,"检查邮箱是否存在!");
			// The field is read again on the worker thread, so any edits made after the click are
			// what gets checked.
			Message message = QikuLoginClient.getInstance().isExistEmail(editTextAccount.getText().toString());
			android.os.Message msg = new android.os.Message();
			Bundle data = new Bundle();
			data.putSerializable("message", message);
			msg.setData(data);
			handlerHandleEmailMessage.sendMessage(msg);
		}
	};
	
	/**
	 * Built on the main thread along with the activity, so results are handled there and can start
	 * the next screen.
	 */
	Handler handlerHandleEmailMessage = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			Message message = (Message) data.getSerializable("message");
			if(message == null){
				return;
			}
			// An existing email stops registration and keeps the user on this screen.
			if(message.getCode() == QikuLoginConst.EMAIL_EXIST){ // 邮箱已经存在!
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"api_regist_exist_email"), Toast.LENGTH_SHORT).show();
			}else if(message.getCode() == QikuLoginConst.EMAIL_NOT_EXIST){ // 进入下一步
				Intent intent = new Intent(getBaseContext(),QikuSetUserInfoActivity.class);
				intent.putExtra("email", editTextAccount.getText().toString());
				startActivity(intent);
				QikuInputAccountActivity.this.finish();
			}else{
				// Any other code shows the message text returned by the client.
				Toast.makeText(getBaseContext(), message.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
}
