/*
 * Middle step of password reset: the user enters the code sent to the account from the "email"
 * extra, and can ask for a new code once a 60-second countdown ends. onCreate shows where the code
 * went and starts a TimeCount, which keeps the resend button disabled while it ticks. Confirm and
 * resend each run a client call on a worker thread and post the returned Message in a Bundle to
 * their own main-thread Handler. A correct code opens the new-password screen, while resend
 * results only produce toasts. The timer field is shared by onCreate, the resend listener and
 * onDestroy.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.privivia.qikulogin.util.StringUtil;

public class QikuForgetPasswordValidateActivity extends Activity {

	final static String TAG = "QikuForgetPasswordValidateActivity";
	
	TextView tvBack;
	Button btnConfirm;
	EditText et_validate_code;
	
	TextView tv_validate_has_sent_to;
	Button btnLeftSeconds;
	
	String strAccount = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetItemId.getLayoutResIDByName(this,"lib_activity_forget_password_validate"));
		
		tvBack = (TextView)findViewById(GetItemId.getIdResIDByName(this,"tv_goback"));
		tvBack.setOnClickListener(backListener);
		
		et_validate_code = (EditText)findViewById(GetItemId.getIdResIDByName(this,"et_validate_code"));
		
		btnConfirm = (Button)findViewById(GetItemId.getIdResIDByName(this,"btn_confirm_validate_code"));
		btnConfirm.setOnClickListener(btnConfirmListener);
		
		tv_validate_has_sent_to = (TextView)findViewById(GetItemId.getIdResIDByName(this,"tv_validate_has_sent_to"));
		
		btnLeftSeconds = (Button)findViewById(GetItemId.getIdResIDByName(this,"btn_left_seconds"));
		btnLeftSeconds.setOnClickListener(btnLeftSecondsListener);
		
		QikuLoginApplication.getInstance().addActivity(this);
		
		Intent intent = getIntent();
		String email = intent.getStringExtra("email");
		strAccount = email;
		
		// Looks up the lib_validate_code_sent string and puts the account into its format
		// placeholders.
		String strEmail = getResources().getString(GetItemId.getStringResIDByName(this,"lib_validate_code_sent"));
		String strShowDescp = String.format(strEmail,email);
		
		tv_validate_has_sent_to.setText(strShowDescp);
		
		// 60000 ms in total with 1000 ms ticks gives one tick per second for about a minute, after
		// which onFinish enables resend again.
		time = new TimeCount(60000,1000);
		time.start();
	}
	
	@Override
	public void onBackPressed(){
		
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancels the timer held in time so its callbacks stop updating this screen's button once
		// the screen is destroyed.
		time.cancel();
	}
	
	OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returns to the first reset screen with the account, which that screen prefills.
			Intent intent = new Intent(getBaseContext(),QikuForgetPasswordActivity.class);
			intent.putExtra("email", strAccount);
			startActivity(intent);
			QikuForgetPasswordValidateActivity.this.finish();
		}
	};

	OnClickListener btnConfirmListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing is checked on the UI thread; the empty test happens inside the runnable.
			new Thread(runnableHandleForgetPasswordValidateCode).start();
		}
	};
	
	Runnable runnableHandleForgetPasswordValidateCode = new Runnable() {
		
		@Override
		public void run() {
			String validateCode = et_validate_code.getText().toString();
			// An empty code posts nothing, so the click has no visible effect.
			if(!StringUtil.isEmpty(validateCode)){
				Message message = QikuLoginClient.getInstance().isValidateCode(strAccount, validateCode);
				android.os.Message msg = new android.os.Message();
				Bundle data = new Bundle();
				data.putSerializable("message", message);
				msg.setData(data);
				handlerHandleForgetPasswordValidateCodeMessage.sendMessage(msg);
			}
		}
	};
	
	Handler handlerHandleForgetPasswordValidateCodeMessage = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			Message message = (Message) data.getSerializable("message");
			if(message == null){
				return;
			}
			// Only this code moves the user forward; any other code keeps the user here and shows
			// the returned message.
			if(message.getCode() == QikuLoginConst.CORRECT_VALIDATE_CODE){ // 验证码正确,等待设置新密码
				Intent intent = new Intent(getBaseContext(),QikuForgetPasswordSetActivity.class);
				intent.putExtra("email", strAccount);
				startActivity(intent);
				QikuForgetPasswordValidateActivity.this.finish();
			}else{
				Toast.makeText(getBaseContext(), message.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	/**
	 * Reassigned on each resend click; onDestroy cancels whichever instance it holds at that
	 * point.
	 */
	private TimeCount time;
	OnClickListener btnLeftSecondsListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Restarts the countdown before the request is sent, so the button is disabled again
			// from the first tick.
			time = new TimeCount(60000,1000);
			time.start();
			new Thread(runnableHandleForgetPasswordEmail).start();
		}
	};
	
	Runnable runnableHandleForgetPasswordEmail = new Runnable() {
		
		@Override
		public void run() {
			// Repeats the first screen's reset request for strAccount; a FORGET_PASSWORD_INIT
			// reply is reported as a successful resend.
			Message message = QikuLoginClient.getInstance().forgetPasswordInit(strAccount);
			android.os.Message msg = new android.os.Message();
			Bundle data = new Bundle();
			data.putSerializable("message", message);
			msg.setData(data);
			handlerHandleForgetPasswordEmailMessage.sendMessage(msg);
		}
	};
	
	Handler handlerHandleForgetPasswordEmailMessage = new Handler(){
		
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			Message message = (Message) data.getSerializable("message");
			if(message == null){
				return;
			}
			if(message.getCode() == QikuLoginConst.EMAIL_NOT_EXIST){ // 账号不存在!
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"api_account_not_exist"), Toast.LENGTH_SHORT).show();
				return;
			}else if(message.getCode() == QikuLoginConst.FORGET_PASSWORD_INIT){ // 重新发送验证码成功!
				// Unlike the first screen, success only shows a toast and stays here so the user
				// can enter the new code.
				Toast.makeText(getBaseContext(), GetItemId.getStringResIDByName(getBaseContext(),"lib_send_again_success"), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getBaseContext(), message.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
	};
	
	/**
	 * Drives the resend button: each tick shows the seconds left and keeps the button unclickable,
	 * and onFinish restores the resend text and makes it clickable.
	 */
	class TimeCount extends CountDownTimer{

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btnLeftSeconds.setText(GetItemId.getStringResIDByName(getBaseContext(),"lib_send_again"));
			btnLeftSeconds.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			btnLeftSeconds.setClickable(false);
			// Integer division truncates, so 59400 ms left shows 59 followed by the lib_second
			// string.
			btnLeftSeconds.setText(millisUntilFinished/1000+getResources().getString(GetItemId.getStringResIDByName(getBaseContext(),"lib_second")));
		}
		
	}
	
}
