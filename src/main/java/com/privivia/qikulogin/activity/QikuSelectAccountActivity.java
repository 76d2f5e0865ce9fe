/*
 * Lets the user pick one of the stored accounts and log in with it, delete stored accounts, switch
 * to another login method, or bind an email. The account list is read from DataStorage when the
 * screen is created, and the same list is handed to the popup's adapter, so removing entries and
 * calling notifyDataSetChanged updates the popup. Choosing an account in the popup sets
 * selectedUserAccount and switches the icon and the second button's label by whether the account
 * has an email. The login button runs a guest or member login on a new thread, and the result
 * comes back to handlerHandleLogin on the main thread. setQikuLoginListener has to be called
 * before a close or a successful login, because both call the static listener.
 */
package com.privivia.qikulogin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.privivia.qikulogin.DeleteUserAccountCallback;
import com.privivia.qikulogin.DeleteUserAccountDialog;
import com.privivia.qikulogin.DeleteUserAccountDialogCallback;
import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.SelectUserAccountCallback;
import com.privivia.qikulogin.UserAccountAdapter;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;
import com.privivia.qikulogin.util.QikuLoginConst;
import com.privivia.qikulogin.util.StringUtil;

import java.util.Iterator;
import java.util.List;

// 选择用户，登陆界面
public class QikuSelectAccountActivity extends Activity {
	private final String TAG = "QikuSelectAccountAct";
	ImageView ivClose;
	LinearLayout linearLayoutSelectAccount;
	View view;
	TextView nameOfSelectedUserAccount, tvLogin, tvOtherLogin, tvBindingEmail;
	ImageView lib_platform_tip;
	ListView listView;
	/**
	 * Same list object passed to the adapter in showPopWindow, so removing entries here changes
	 * what the popup shows.
	 */
	private List<UserAccount> userAccountList;
	private UserAccountAdapter adapter;
	/**
	 * Created on the first showPopWindow call and reused after that; adapter and listView are set
	 * in the same step.
	 */
	private PopupWindow popupWindow;
	/**
	 * Null until an account is chosen in the popup, and set back to null when that account is
	 * deleted; the login and binding handlers check it first.
	 */
	private UserAccount selectedUserAccount;
	// 登陆结果回调接口
	static OnQikuLoginListener qikuLoginListener;

	/**
	 * Stores the listener in a static field, so every instance shares it, and it must be set
	 * before this activity calls onFinish or onSuccess on it.
	 */
	public static void setQikuLoginListener(OnQikuLoginListener _qikuLoginListener) {
		qikuLoginListener = _qikuLoginListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and every view id are looked up by resource name through GetItemId.
		setContentView(GetItemId.getLayoutResIDByName(this, "lib_fragment_select_account"));

		ivClose = (ImageView) findViewById(GetItemId.getIdResIDByName(this, "login_start_close"));
		ivClose.setOnClickListener(closeListener);

		// 弹出用户账号列表，选择用户账号
		linearLayoutSelectAccount = (LinearLayout) findViewById(GetItemId.getIdResIDByName(this,
				"lib_select_account_layout"));
		linearLayoutSelectAccount.setOnClickListener(selectAccountListener);

		// 登陆按钮
		tvLogin = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_login"));
		tvLogin.setOnClickListener(loginListener);

		// 其他方式登陆
		tvOtherLogin = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_other_login"));
		tvOtherLogin.setOnClickListener(otherLoginListener);

		// 绑定邮箱账号
		tvBindingEmail = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_binding_email"));
		tvBindingEmail.setOnClickListener(bindingEmailListener);

		nameOfSelectedUserAccount = (TextView) findViewById(GetItemId.getIdResIDByName(this, "tv_name"));
		lib_platform_tip = (ImageView) findViewById(GetItemId.getIdResIDByName(this, "lib_platform_tip"));
		// Popup anchor: the account list drops down below this view and copies its width.
		view = findViewById(GetItemId.getIdResIDByName(this, "cv_popup_window_anchor"));
		// Registers with the application object, the same one whose exit() the close button calls.
		QikuLoginApplication.getInstance().addActivity(this);
		// Only loads the list; nothing is selected until the user picks an entry in the popup.
		initUserAccount();
	}

	/*
	 * 初始化用户账号数据，将用户账号列表保存在userAccountList里
	 */
	private void initUserAccount() {
		userAccountList = DataStorage.instance().getUseraccountList();
	}

	/**
	 * 删除指定的用户账号确认回调
	 */
	DeleteUserAccountDialogCallback deleteUserAccountDialogCallback = new DeleteUserAccountDialogCallback() {
		@Override
		public void deleteUserAccountConfirm(UserAccount userAccount) {
			if (userAccount == null)
				return;
			// Storage is cleared by nickname, and the in-memory list below is also matched by
			// nickname, so every entry with that nickname goes.
			DataStorage.instance().removeUserAccountByNickname(userAccount.getNickname());
			// Clears the selection and the shown name only when the deleted account is the
			// selected one, so login cannot use a deleted account.
			if (selectedUserAccount != null && selectedUserAccount.getNickname().equals(userAccount.getNickname())) {
				selectedUserAccount = null;
				nameOfSelectedUserAccount.setText("");
			}
			// Removes through the iterator so the list can shrink while it is walked; calling
			// list.remove inside a for-each loop would throw ConcurrentModificationException.
			Iterator<UserAccount> iterator = userAccountList.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getNickname().equals(userAccount.getNickname()))
					iterator.remove();
			}
			// With no accounts left, closes the popup and opens QikuMainActivity instead of
			// leaving an empty list on screen.
			if (userAccountList.size() == 0) {
				if (popupWindow != null && popupWindow.isShowing())
					popupWindow.dismiss();
				Intent intent = new Intent(getBaseContext(), QikuMainActivity.class);
				startActivity(intent);
				QikuSelectAccountActivity.this.finish();
			} else {
				// adapter is set here, because this callback is reached only through the delete
				// dialog, which opens from the adapter created in showPopWindow.
				adapter.notifyDataSetChanged();
			}

		}

	};

	/**
	 * 删除指定的用户账号回调
	 */
	DeleteUserAccountCallback deleteUserAccountCallback = new DeleteUserAccountCallback() {
		@Override
		public void deleteUserAccount(UserAccount userAccount) {
			Log.i(TAG, "删除账号:" + userAccount.getNickname());
			// Only asks for confirmation; the account is removed in
			// deleteUserAccountDialogCallback once the user confirms.
			DeleteUserAccountDialog deleteUserAccountDialog = new DeleteUserAccountDialog(QikuSelectAccountActivity.this,
					userAccount, deleteUserAccountDialogCallback);
			deleteUserAccountDialog.show();

		}
	};

	/**
	 * 选择用户账号回调
	 */
	SelectUserAccountCallback selectUserAccountCallback = new SelectUserAccountCallback() {
		@Override
		public void selectUserAccount(UserAccount userAccount) {
			// popupWindow is non-null here, because this callback is passed only to the adapter
			// built together with the popup.
			popupWindow.dismiss();
			Log.i(TAG, "选中的登陆账号:" + userAccount.getNickname());
			selectedUserAccount = userAccount;
			nameOfSelectedUserAccount.setText(selectedUserAccount.getNickname());
			// A non-empty email marks a member account, which gets the platform icon and the
			// other-login label; otherwise it is a guest, which gets the temporary icon and the
			// bind-email label. otherLoginListener branches on this same label text.
			if (userAccount.getEmail() != null && !userAccount.getEmail().equals(""))// 会员账号
			{
				lib_platform_tip.setImageResource(GetItemId.getDrawableResIDByName(
						QikuSelectAccountActivity.this.getBaseContext(), "lib_platform_tip_privivia"));
				tvOtherLogin.setText(GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
						"lib_start_other_login_method"));
			} else// 游客账号 为空
			{
				lib_platform_tip.setImageResource(GetItemId.getDrawableResIDByName(
						QikuSelectAccountActivity.this.getBaseContext(), "lib_nick_icon_temp"));
				tvOtherLogin.setText(GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
						"lib_binging_email"));
			}
		}
	};

	/**
	 * 弹出选择框
	 * 
	 */
	private void showPopWindow() {
		// Builds the inflated view, list, adapter and popup only on the first call; later calls
		// just show it again.
		if (popupWindow == null) {
			LayoutInflater lay = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = lay.inflate(
					GetItemId.getLayoutResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
							"lib_listview_select_account"), null);
			listView = (ListView) v.findViewById(GetItemId.getIdResIDByName(QikuSelectAccountActivity.this
					.getBaseContext(), "lv_user_account"));
			adapter = new UserAccountAdapter(this, userAccountList, selectUserAccountCallback,
					deleteUserAccountCallback);
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// Fixed height in pixels, with the width taken from the anchor view, which must
			// already be laid out for getWidth to return its real size.
			int totalHeight = 300;
			popupWindow = new PopupWindow(v, view.getWidth(),totalHeight);
		}
		// Being focusable with a background drawable lets a touch outside the popup or the Back
		// key dismiss it.
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.update();
		popupWindow.showAsDropDown(view);
	}

	/**
	 * 通过该方法，防止点击Back时关闭Activity
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * 关闭监听事件
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "关闭！");
			// Reports the close through onFinish on the static listener, then calls the
			// application's exit.
			qikuLoginListener.onFinish();
			QikuLoginApplication.getInstance().exit();
		}
	};

	/**
	 * 弹出用户账号列表，选择用户账号
	 */
	View.OnClickListener selectAccountListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Toggles the list: a second tap on the selector hides a popup that is already
			// showing.
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				showPopWindow();
			}
		}
	};

	/**
	 * 账号登陆
	 */
	View.OnClickListener loginListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (selectedUserAccount == null) {
				Toast.makeText(QikuSelectAccountActivity.this.getBaseContext(),
						GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
								"lib_start_select_account"), Toast.LENGTH_SHORT).show();
			} else {
				// The same email test as the selection callback, done with StringUtil.isEmpty:
				// guests log in with temporary UID and recovery code, members with email and
				// password.
				if (StringUtil.isEmpty(selectedUserAccount.getEmail())) {// 游客登陆
					// The login request runs off the main thread, and its result is posted to
					// handlerHandleLogin.
					new Thread(runnableGuestLogin).start();
				} else {// 会员登陆
					new Thread(runnableMemberLogin).start();
				}

			}
		}
	};

	/**
	 * 游客登陆线程
	 */
	Runnable runnableGuestLogin = new Runnable() {

		public void run() {
			// Reads selectedUserAccount on the worker thread and sends the result, which may be
			// null, as a Serializable in the message bundle.
			UserAccount userAccount = QikuLoginClient.getInstance().guestLogin(
					selectedUserAccount.getTemporaryUID(), selectedUserAccount.getRecoveryCode());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putSerializable("userAccount", userAccount);
			msg.setData(data);
			handlerHandleLogin.sendMessage(msg);
		}
	};

	/**
	 * 会员登陆线程
	 */
	Runnable runnableMemberLogin = new Runnable() {

		public void run() {
			UserAccount userAccount = QikuLoginClient.getInstance().login(selectedUserAccount.getEmail(),
					selectedUserAccount.getPassword());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putSerializable("userAccount", userAccount);
			msg.setData(data);
			handlerHandleLogin.sendMessage(msg);
		}
	};

	/**
	 * 处理线程发来的消息
	 */
	Handler handlerHandleLogin = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			UserAccount userAccount = (UserAccount) data.getSerializable("userAccount");
			// A null account from the client ends here with no toast.
			if (userAccount == null)
				return;
			// Email-not-found gets its own localized text, success notifies the listener and
			// closes the screen, and any other code shows the message text from the response.
			if (userAccount.getMessage().getCode() == QikuLoginConst.EMAIL_NOT_EXIST) {
				Toast.makeText(
						QikuSelectAccountActivity.this.getBaseContext(),
						GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
								"api_login_email_not_exist"), Toast.LENGTH_SHORT).show();
			}
			else if (userAccount.getMessage().getCode() == QikuLoginConst.LOGIN_SUCCESS) {
				Toast.makeText(QikuSelectAccountActivity.this.getBaseContext(),
						GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
								"api_login_sucsess"), Toast.LENGTH_SHORT).show();

				Log.i(TAG, "登陆成功，用户ID = " + userAccount.getUserId());
				// Passes only the user id to the listener.
				qikuLoginListener.onSuccess(userAccount.getUserId()); // 回调
				Log.i(TAG, "回调成功，用户ID = " + userAccount.getUserId());
				QikuSelectAccountActivity.this.finish();

			} else {
				Toast.makeText(QikuSelectAccountActivity.this.getBaseContext(), userAccount.getMessage().getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}

	};

	/**
	 * 其他登陆方式点击事件
	 */
	View.OnClickListener otherLoginListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Picks the action by comparing the current label with two string resources; a label
			// that matches neither does nothing, and the cast expects the TextView to hold a
			// String.
			String showText = (String) tvOtherLogin.getText();
			final String otherLogin = QikuSelectAccountActivity.this.getResources().getString(
					GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
							"lib_start_other_login_method"));
			final String bindingEmail = QikuSelectAccountActivity.this.getResources().getString(
					GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(), "lib_binging_email"));
			if (showText.equals(otherLogin)) {
				Intent intent = new Intent(getBaseContext(), QikuLoginActivity.class);
				startActivity(intent);
				QikuSelectAccountActivity.this.finish();
			} else if (showText.equals(bindingEmail)) {
				// Binding needs a chosen account to hand to the next screen.
				if (selectedUserAccount == null) {
					Log.i(TAG, "selected User Account =======" + selectedUserAccount);
					Toast.makeText(QikuSelectAccountActivity.this.getBaseContext(),
							GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
									"lib_start_select_account"), Toast.LENGTH_SHORT).show();
				} else {
					// Passes the chosen account as a Serializable extra under
					// "selectedUserAccount", then finishes this screen.
					Intent intent = new Intent(getBaseContext(), QikuBindingInputAccountActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("selectedUserAccount", selectedUserAccount);
					intent.putExtras(bundle);
					startActivity(intent);
					QikuSelectAccountActivity.this.finish();
				}
			}
		}
	};

	/**
	 * 邮箱绑定点击事件
	 */
	View.OnClickListener bindingEmailListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (selectedUserAccount == null) {
				Log.i(TAG, "selected User Account =======" + selectedUserAccount);
				Toast.makeText(QikuSelectAccountActivity.this.getBaseContext(),
						GetItemId.getStringResIDByName(QikuSelectAccountActivity.this.getBaseContext(),
								"lib_start_select_account"), Toast.LENGTH_SHORT).show();
			} else {
				// Same hand-off as the bind-email branch of otherLoginListener.
				Intent intent = new Intent(getBaseContext(), QikuBindingInputAccountActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("selectedUserAccount", selectedUserAccount);
				intent.putExtras(bundle);
				startActivity(intent);
				QikuSelectAccountActivity.this.finish();
			}

		}

	};
}
