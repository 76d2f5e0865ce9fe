/*
 * Collects a nickname and password for the email passed in the intent, registers the account
 * through QikuLoginClient on a background thread, and handles the reply on the main thread through
 * a Handler. On success, the returned account, carrying the typed password, is saved to
 * DataStorage, the static login listener gets the user id, and the screen closes. On failure, the
 * message text from the response is shown. The Back key does nothing, and the back link returns to
 * QikuInputAccountActivity. setQikuLoginListener must be called before a registration can succeed.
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

// 昵称和密码设置界面
public class QikuSetUserInfoActivity extends Activity {
	TextView tvBack;
	Button btnRegist;
	TextView tv_account_descp;
	EditText et_name, et_password;
	
	/**
	 * Set from the "email" extra in onCreate, so it is null when the intent carries no such extra.
	 */
	String strAccount = "";	
	// 登陆结果回调接口
 	static OnQikuLoginListener qikuLoginListener;
	
	public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener){
		qikuLoginListener = _qikuLoginListener;
	}
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GetItemId.getLayoutResIDByName(this,"lib_activity_set_user_info"));
		tvBack=(TextView)findViewById(GetItemId.getIdResIDByName(this, "tv_goback"));
		tvBack.setOnClickListener(backListener);
		btnRegist=(Button)findViewById(GetItemId.getIdResIDByName(this, "btn_regist"));
		btnRegist.setOnClickListener(btnRegistListener);
		tv_account_descp=(TextView)findViewById(GetItemId.getIdResIDByName(this, "tv_account_descp"));
		et_name=(EditText)findViewById(GetItemId.getIdResIDByName(this,"et_name"));
		et_password=(EditText)findViewById(GetItemId.getIdResIDByName(this, "et_password"));
		QikuLoginApplication.getInstance().addActivity(this);
		Intent intent =getIntent();
		String email=intent.getStringExtra("email");
		strAccount = email;
		String strEmail=getResources().getString(GetItemId.getStringResIDByName(this,"lib_set_user_info_descp"));
		// The description resource is a format string, and the email fills its placeholder; for
		// example, "%s" becomes the address passed in.
		String strShowDescp=String.format(strEmail, email);
		tv_account_descp.setText(strShowDescp);
	}

	/**
	 * 通过该方法，防止点击Back时关闭Activity
	 */
	@Override
	public void onBackPressed() {
		// Consumes Back without calling super, so the activity stays open.
		return;
	}
	
	
	/**
	 * 返回前一界面监听事件，返回填写账号界面
	 */
	View.OnClickListener backListener=new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(),QikuInputAccountActivity.class);
			startActivity(intent);
			QikuSetUserInfoActivity.this.finish();
		}
	};
	
	/**
	 * 点击注册按钮监听事件
	 */
	View.OnClickListener btnRegistListener=new View.OnClickListener() {
		
		public void onClick(View v) {
			String nickname=et_name.getText().toString();
			String password=et_password.getText().toString();			
			// Both fields must be non-empty by StringUtil.isEmpty before the request starts;
			// otherwise a toast names the first empty field, nickname before password.
			if(StringUtil.isEmpty(nickname)){
				Toast.makeText(QikuSetUserInfoActivity.this.getBaseContext(), 
						GetItemId.getStringResIDByName(QikuSetUserInfoActivity.this.getBaseContext(), "lib_nickname_empty"),
						Toast.LENGTH_SHORT).show();
			}else if(StringUtil.isEmpty(password)){
				Toast.makeText(QikuSetUserInfoActivity.this.getBaseContext(), 
						GetItemId.getStringResIDByName(QikuSetUserInfoActivity.this.getBaseContext(), "lib_password_empty"),
						Toast.LENGTH_SHORT).show();
			}else{
				new Thread(runnableRegist).start();
			}
		}
	};

	/**
	 * 会员注册线程
	 */
	Runnable runnableRegist=new Runnable() {
		
		public void run() {
			// Reads the EditTexts again on the worker thread and builds the request from the
			// stored email, nickname and password.
			UserAccount userAccount=new UserAccount(strAccount,et_name.getText().toString(),
					et_password.getText().toString());
			UserAccount newUserAccount=QikuLoginClient.getInstance().addUser(userAccount);
			// Copies the typed password onto the returned account, so the account saved on success
			// carries it.
			if(newUserAccount!=null) newUserAccount.setPassword(et_password.getText().toString());
			Message msg=new Message();
			Bundle data=new Bundle();
			data.putSerializable("userAccount", newUserAccount);
			msg.setData(data);
			handlerRegisterAndEnterMessage.sendMessage(msg);
		}
	};
	
	/**
	 * 处理线程发来的消息
	 */
	Handler handlerRegisterAndEnterMessage=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data=msg.getData();
			UserAccount userAccount=(UserAccount)data.getSerializable("userAccount");
			// A null account from the client ends with no message.
			if(userAccount==null) return;
			// Only SET_ACCOUNT_SUCCESS counts as success; any other code shows the message text
			// from the response.
			if(userAccount.getMessage().getCode()==QikuLoginConst.SET_ACCOUNT_SUCCESS){//注册成功
	    		Toast.makeText(QikuSetUserInfoActivity.this.getBaseContext(),
	    				GetItemId.getStringResIDByName(QikuSetUserInfoActivity.this.getBaseContext(), "lib_binding_upgrade_success"),
	    				Toast.LENGTH_SHORT).show();
	    		// Saves the new account to DataStorage before the listener is notified and the
	    		// screen finishes.
	    		DataStorage.instance().putUserAccount(userAccount);
				Log.i("QikuLoginCallback", "登陆成功，用户ID = " + userAccount.getUserId());
					qikuLoginListener.onSuccess(userAccount.getUserId());// 回调
					QikuSetUserInfoActivity.this.finish();
			}else{//注册失败
				Toast.makeText(QikuSetUserInfoActivity.this.getBaseContext(), userAccount.getMessage().getMessage(), 
						Toast.LENGTH_SHORT).show();
			}
		}

		
	};
	
}
