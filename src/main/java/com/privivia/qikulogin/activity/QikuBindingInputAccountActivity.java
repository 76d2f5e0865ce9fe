/*
 * Collects the email to bind to the selected account and asks the server to send a validation code
 * to it. onCreate reads the serialized account and an optional email from the launching intent,
 * and prefills the field with that email. The confirm listener checks the email format on the main
 * thread, then starts runnableHandleEmail on a new thread. That runnable calls the client and
 * posts the result to handlerEmailMessage, which runs on the main thread. The handler either shows
 * a toast or, on NEW_VALIDATE_CODE, opens the validation screen and finishes this one.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.model.Message;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginConst;
import com.privivia.qikulogin.util.QikuLoginUtil;
import com.privivia.qikulogin.util.StringUtil;

public class QikuBindingInputAccountActivity extends Activity {
	/**
     * Debug TAG
     */
    final static String TAG = "QikuBindingInputAccountActivity";
	
	EditText editTextAccount;
	
	TextView tvBack;
	Button btnConfirm;
	
	/**
	 * Supplies the temporary UID and recovery code sent with the request, and is passed on
	 * unchanged to the validation screen.
	 */
	UserAccount selectedUserAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(GetItemId.getLayoutResIDByName(this, "lib_activity_binding_input_account"));
		
		editTextAccount = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_account"));
		
		
		tvBack = (TextView) findViewById(GetItemId.getIdResIDByName(this, "lib_goback"));
		tvBack.setOnClickListener(backListener);
		btnConfirm = (Button) findViewById(GetItemId.getIdResIDByName(this, "lib_confirm"));
		btnConfirm.setOnClickListener(confirmListener);
		
		QikuLoginApplication.getInstance().addActivity(this);
		
		Intent intent= getIntent(); 
		String email = intent.getStringExtra("email");
		selectedUserAccount = (UserAccount) intent.getSerializableExtra("selectedUserAccount");
		
		// Prefills only when a non-empty email arrives, as when the validation screen's back
		// button reopens this screen.
		if (StringUtil.isNotEmpty(email)) {
			editTextAccount.setText(email);
		}
	}
	
	/**
	 * The system back key is ignored, so the only way out is the back view, which explicitly
	 * restarts the account selection screen.
	 */
	@Override
	public void onBackPressed() {  
	}

	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The selection screen is started before finish() so this screen is not left beneath
			// it.
			Intent intent = new Intent(QikuBindingInputAccountActivity.this,
					QikuSelectAccountActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener confirmListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String email = editTextAccount.getText().toString();
			
			// A malformed address shows a toast and returns before any thread starts, so no
			// request is sent.
			if (!QikuLoginUtil.isEmailFormat(email)){
				Toast.makeText(QikuBindingInputAccountActivity.this, GetItemId.getStringResIDByName(QikuBindingInputAccountActivity.this, "lib_input_account_error"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Each confirm tap that passes the check starts another thread and another request.
			new Thread(runnableHandleEmail).start();
		}
	};
	
	Runnable runnableHandleEmail = new Runnable() {

		@Override
		public void run() {
			// The field is read again here, so the request sends whatever text the field holds
			// when the thread runs.
			Message message = QikuLoginClient.getInstance().sendValidateCode(editTextAccount.getText().toString(),
					selectedUserAccount.getTemporaryUID(),
					selectedUserAccount.getRecoveryCode());

			// The result is wrapped in a Bundle under "message", the key the handler reads back.
			android.os.Message msg = new android.os.Message();
			Bundle bundle = new Bundle();
			bundle.putSerializable("message", message);
			msg.setData(bundle);
			handlerEmailMessage.sendMessage(msg);
		}

	};
	
	Handler handlerEmailMessage = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			Bundle bundle = msg.getData();
			Message message = (Message) bundle.getSerializable("message");
			// A null result ends handling without any feedback.
			if (message == null){
				return;
			}
			
			
			if (message.getCode() == QikuLoginConst.INPUT_ERROR){
				Toast.makeText(QikuBindingInputAccountActivity.this, message.getMessage(), Toast.LENGTH_SHORT).show();
			}else if( message.getCode() == QikuLoginConst.EMAIL_EXIST){  // 邮箱已经被注册
				Toast.makeText(QikuBindingInputAccountActivity.this, GetItemId.getStringResIDByName(QikuBindingInputAccountActivity.this, "api_regist_exist_email"), Toast.LENGTH_SHORT).show();
			}else if (message.getCode() == QikuLoginConst.GUEST_NOT_EXIST){
				Toast.makeText(QikuBindingInputAccountActivity.this, message.getMessage(), Toast.LENGTH_SHORT).show();
			}else if (message.getCode() == QikuLoginConst.NEW_VALIDATE_CODE){
				// Only this code moves forward, passing the account and the typed email under the
				// keys the validation screen reads.
				Intent intent = new Intent(QikuBindingInputAccountActivity.this,
						QikuBindingValidateActivity.class);
				
				Bundle bd = new Bundle();
				bd.putSerializable("selectedUserAccount", selectedUserAccount);
				bd.putString("email", editTextAccount.getText().toString());
				
				intent.putExtras(bd);
				
				startActivity(intent);
				finish();
			}else{
				// Any code not matched above gets a generic binding error toast.
				Toast.makeText(QikuBindingInputAccountActivity.this, GetItemId.getStringResIDByName(QikuBindingInputAccountActivity.this, "lib_binding_email_unknown_error"), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	};

}
