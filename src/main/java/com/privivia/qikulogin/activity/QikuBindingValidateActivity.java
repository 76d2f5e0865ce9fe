/*
 * Checks the validation code that was emailed during binding and lets the user request a new one.
 * onCreate shows the target email and starts a 60-second TimeCount that keeps the resend button
 * disabled and shows the seconds left. Confirm runs isValidateCode on a new thread; its handler
 * opens the set-user-info screen only on CORRECT_VALIDATE_CODE. Resend restarts the countdown and
 * calls sendValidateCode on another thread, and a second handler turns that result into a toast.
 * The account and email from the intent are sent with every request and passed on to whichever
 * screen comes next.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.privivia.qikulogin.util.StringUtil;

public class QikuBindingValidateActivity extends Activity {
	/**
     * Debug TAG
     */
    final static String TAG = "QikuForgetPasswordValidateActivity";
	
	TextView tvBack;
	Button btnConfirmValidateCode;
	Button btnLeftSeconds;
	
	EditText et_validate_code;
	TextView tv_validate_has_sent_to;
	
	String strAccount = "";
	
	UserAccount selectedUserAccount;
	
	 /**
	  * Created and started in onCreate, restarted on each resend, and cancelled in onDestroy.
	  */
	 private TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(GetItemId.getLayoutResIDByName(this, "lib_activity_binding_validate"));
		
		tvBack = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_goback"));
		tvBack.setOnClickListener(backListener);
		btnConfirmValidateCode = (Button) findViewById(GetItemId.getIdResIDByName(this, "btn_confirm_validate_code"));
		btnConfirmValidateCode.setOnClickListener(confirmValidateCodeListener);
		btnLeftSeconds = (Button) findViewById(GetItemId.getIdResIDByName(this, "btn_left_seconds"));
		btnLeftSeconds.setOnClickListener(btnLeftSecondsListener);
		
		et_validate_code = (EditText) findViewById(GetItemId.getIdResIDByName(this, "et_validate_code"));
		tv_validate_has_sent_to = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_validate_has_sent_to"));
		
		QikuLoginApplication.getInstance().addActivity(this);
		
		Intent intent= getIntent();
		String email = intent.getStringExtra("email");
		strAccount = email;
		
		selectedUserAccount = (UserAccount) intent.getSerializableExtra("selectedUserAccount");
		
		String strEmail = getResources().getString(GetItemId.getStringResIDByName(this, "lib_validate_code_sent"));
		String strShowDescp = String.format(strEmail, email);
		
		tv_validate_has_sent_to.setText(strShowDescp);
		
		//初始化运行60倒计时的计时器  
		time = new TimeCount(60000, 1000);  
        // The timer runs 60000 ms in 1000 ms ticks; onTick updates the resend button's label once
        // per tick.
        time.start();
	}
	
	@Override
	public void onBackPressed() {  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from updating the button after the screen is gone.
		time.cancel();
	}

	View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Going back sends the account and email so the input screen can prefill the address.
			Intent intent = new Intent(QikuBindingValidateActivity.this.getBaseContext(),
					QikuBindingInputAccountActivity.class);
			
			Bundle bd = new Bundle();
			bd.putSerializable("selectedUserAccount", selectedUserAccount);
			bd.putString("email", strAccount);
			intent.putExtras(bd);
			
			startActivity(intent);
			finish();
		}
	};
	
	View.OnClickListener confirmValidateCodeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each tap starts a new thread, even while an earlier check is still running.
			new Thread(runnableHandleUpgradeUserAccountValidateCode).start();
		}
	};
	
	Runnable runnableHandleUpgradeUserAccountValidateCode = new Runnable(){

		@Override
		public void run() {
			String validateCode = et_validate_code.getText().toString();
			
			// With an empty code the thread ends without posting anything, so the tap has no
			// visible effect.
			if (!StringUtil.isEmpty(validateCode)) {
				Message message = QikuLoginClient.getInstance().isValidateCode(strAccount, validateCode, 
						selectedUserAccount.getTemporaryUID(), selectedUserAccount.getRecoveryCode());
				android.os.Message msg = new android.os.Message();
				
				Bundle bd = new Bundle();
				bd.putSerializable("message", message);
				msg.setData(bd);
				
				handlerHandleUpgradeUserAccountValidateCodeMessage.sendMessage(msg);
			}
		}
		
	};
	
	Handler handlerHandleUpgradeUserAccountValidateCodeMessage = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			Bundle bd = msg.getData();
			Message message = (Message) bd.getSerializable("message");
			if (message == null){
				return;
			}
			
			// Only a correct code advances; the account and email travel on under the same keys.
			if (message.getCode() == QikuLoginConst.CORRECT_VALIDATE_CODE){
				
				Intent intent = new Intent(QikuBindingValidateActivity.this.getBaseContext(),
						QikuBindingSetUserInfoActivity.class);
				
				Bundle bd1 = new Bundle();
				bd1.putSerializable("selectedUserAccount", selectedUserAccount);
				bd1.putString("email", strAccount);
				intent.putExtras(bd1);
				
				startActivity(intent);
				finish();
				
			}else{
				// Any other code shows the server's message, and the user can edit the code and
				// try again.
				Toast.makeText(QikuBindingValidateActivity.this.getBaseContext(), 
						message.getMessage(), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	};
	
	/**
	 * Calling start() on the CountDownTimer begins the full 60 seconds again, so the button is
	 * disabled from the next tick, and a new code is requested.
	 */
	View.OnClickListener btnLeftSecondsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//重新计时  
            time.start();
            new Thread(runnableHandleUpgradeEmail).start();
		}
	};
	
	
	Runnable runnableHandleUpgradeEmail = new Runnable(){

		@Override
		public void run() {
			// Sends the same request as the input screen, using the email received at creation
			// rather than any new input.
			Message message = QikuLoginClient.getInstance().sendValidateCode(strAccount, 
					selectedUserAccount.getTemporaryUID(), selectedUserAccount.getRecoveryCode());
			
			android.os.Message msg = new android.os.Message();
			
			Bundle bd = new Bundle();
			bd.putSerializable("message", message);
			msg.setData(bd);
			
			handlerHandleUpgradeEmailMessage.sendMessage(msg);
		}
		
	};
	
	
	Handler handlerHandleUpgradeEmailMessage = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			Bundle bd = msg.getData();
			Message message = (Message) bd.getSerializable("message");
			
			if (message == null){
				return;
			}
			
			// Codes other than the four below produce no toast.
			if (message.getCode() == QikuLoginConst.INPUT_ERROR){
				Toast.makeText(QikuBindingValidateActivity.this.getBaseContext(), 
						message.getMessage(), Toast.LENGTH_SHORT).show();
			}else if( message.getCode() == QikuLoginConst.EMAIL_EXIST){  //  邮箱不存在
				// For EMAIL_EXIST this screen shows the "api_account_not_exist" string, whereas
				// the input screen shows "api_regist_exist_email" for the same code.
				Toast.makeText(QikuBindingValidateActivity.this.getBaseContext(), 
						GetItemId.getStringResIDByName(QikuBindingValidateActivity.this.getBaseContext(),"api_account_not_exist"), Toast.LENGTH_SHORT).show();
			}else if (message.getCode() == QikuLoginConst.GUEST_NOT_EXIST){
				Toast.makeText(QikuBindingValidateActivity.this.getBaseContext(), 
						message.getMessage(), Toast.LENGTH_SHORT).show();
			}else if (message.getCode() == QikuLoginConst.NEW_VALIDATE_CODE){
				Toast.makeText(QikuBindingValidateActivity.this.getBaseContext(), 
						GetItemId.getStringResIDByName(QikuBindingValidateActivity.this.getBaseContext(),"lib_send_again_success"), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	};
	
	 /** 
     * 自定义一个计时器继承了CountDownTimer类。这里自定义的计时器中有两个方法比较常用的onTick(long millisUntilFinished)，
     * 就是计时器的一个回调方法，还有就是onFinish()计时器结束后的一个回调方法
     */  
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends, the label becomes the send-again text and the button
			// accepts taps again.
			btnLeftSeconds.setText(GetItemId.getStringResIDByName(QikuBindingValidateActivity.this.getBaseContext(),"lib_send_again"));
			btnLeftSeconds.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Each tick disables the button again; integer division truncates the time, so 45300
			// ms left shows 45 followed by the "lib_second" string.
			btnLeftSeconds.setClickable(false);
			btnLeftSeconds.setText(millisUntilFinished / 1000 + getResources().getString(GetItemId.getStringResIDByName(QikuBindingValidateActivity.this.getBaseContext(),"lib_second")));
		}
	}
}
