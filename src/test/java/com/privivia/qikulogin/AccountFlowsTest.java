/*
 * Drives the SDK's screens under Robolectric, one account flow per test. Before each test the SDK
 * is reset and a plain activity is built to act as the game. Each test opens the SDK with a
 * recording listener and moves between screens with TestSupport.next. It finds views by resource
 * name and, because server answers arrive after the click returns, waits for a toast, a started
 * screen or a listener call. Shared state runs across the helpers: the static email counter,
 * DataStorage's saved list and listener.calls.
 */
package com.privivia.qikulogin;

import static com.privivia.qikulogin.TestSupport.mailedCode;
import static com.privivia.qikulogin.TestSupport.next;
import static com.privivia.qikulogin.TestSupport.offline;
import static com.privivia.qikulogin.TestSupport.printed;
import static com.privivia.qikulogin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.qikulogin.activity.QikuBindingInputAccountActivity;
import com.privivia.qikulogin.activity.QikuBindingSetUserInfoActivity;
import com.privivia.qikulogin.activity.QikuBindingValidateActivity;
import com.privivia.qikulogin.activity.QikuForgetPasswordActivity;
import com.privivia.qikulogin.activity.QikuForgetPasswordSetActivity;
import com.privivia.qikulogin.activity.QikuForgetPasswordValidateActivity;
import com.privivia.qikulogin.activity.QikuInputAccountActivity;
import com.privivia.qikulogin.activity.QikuLoginActivity;
import com.privivia.qikulogin.activity.QikuMainActivity;
import com.privivia.qikulogin.activity.QikuRecoveryTemproraryAccountActivity;
import com.privivia.qikulogin.activity.QikuSelectAccountActivity;
import com.privivia.qikulogin.activity.QikuSetUserInfoActivity;
import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.game.QikuLoginSDK;
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each flow that rests on the account server, run through its screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    /**
     * Counts across every test in the JVM. Together with nanoTime it keeps each generated email
     * and nickname distinct, so accounts added by earlier tests don't collide with new ones.
     */
    private static int unique;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records each callback as a string; a login is asserted as "onSuccess " followed by the
     * account's userId.
     */
    private final TestSupport.Listener listener = new TestSupport.Listener();
    private Activity game;

    @Before
    public void reset() throws Exception {
        // Clears the SDK's state before each test, so the saved accounts and listener calls of one
        // test don't reach the next.
        TestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The game opens the SDK; the start screen, or the saved-accounts screen, comes up. */
    private <T extends Activity> T open(Class<T> expected) {
        // Starts the SDK from the game activity and takes the start screen it launches. When
        // another screen is expected, it follows the one the start screen launches by itself, such
        // as the saved-accounts screen after saveMemberAndGuest.
        QikuLoginSDK.getInstance().loginForGame(game, listener);
        QikuMainActivity start = next(game, QikuMainActivity.class);
        return expected == QikuMainActivity.class ? expected.cast(start) : next(start, expected);
    }

    private QikuLoginActivity loginScreen() {
        QikuMainActivity start = open(QikuMainActivity.class);
        start.llEmailLogin.performClick();
        return next(start, QikuLoginActivity.class);
    }

    private static String email() {
        // For example, the first call gives "player1x" plus the current nanoTime plus
        // "@mail.example.com".
        return "player" + (++unique) + "x" + System.nanoTime() + "@mail.example.com";
    }

    private UserAccount member(String email, String password) {
        // Adds a member straight through the client and expects result code 1003 before any screen
        // is involved.
        UserAccount made = QikuLoginClient.getInstance().addUser(new UserAccount(email, "nick" + email.hashCode(), password));
        assertEquals(1003, made.getMessage().getCode());
        return made;
    }

    private View view(Activity screen, String id) {
        // Looks up ids by name with GetItemId, the same way the SDK does, so the tests don't
        // depend on a generated R class.
        return screen.findViewById(GetItemId.getIdResIDByName(screen, id));
    }

    private void type(Activity screen, String id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    private String string(String name) {
        return app.getString(GetItemId.getStringResIDByName(app, name));
    }

    /** Clicks and waits for the toast that answers, however long the server takes. */
    private String toastAfterClick(View view) {
        // The toast count is taken before the click, so an earlier toast with the same text is not
        // mistaken for the answer.
        int before = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    private void clickAndWaitForNext(Activity screen, String id) {
        view(screen, id).performClick();
        // Peek leaves the started intent in place, so a later next() can still take it from this
        // screen.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    private void clickAndWaitForSuccess(Activity screen, String id) {
        view(screen, id).performClick();
        waitFor(() -> !listener.calls.isEmpty());
    }

    private List<UserAccount> saved() {
        return DataStorage.instance().getUseraccountList();
    }

    private void confirmQuickStart(QikuMainActivity start) {
        start.llQuickStart.performClick();
        // Quick start first asks for confirmation in a dialog; its confirm button is found in the
        // latest dialog shown.
        ShadowDialog.getLatestDialog().findViewById(GetItemId.getIdResIDByName(start, "lib_dialog_shiwan_confirm")).performClick();
    }

    private int savedPictureCorner() throws Exception {
        // Expects exactly one picture in the public Pictures folder and returns the colour of its
        // top-left pixel.
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        try (FileInputStream in = new FileInputStream(pictures[0])) {
            return BitmapFactory.decodeStream(in).getPixel(0, 0);
        }
    }

    @Test
    @Config(qualifiers = "ja")
    public void guestQuickStartSavesTheGuestAndItsPictureOnAJapaneseTemplate() throws Exception {
        // The Japanese qualifier selects the localized template, and storage permission is granted
        // beforehand, so the guest is reported without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QikuMainActivity start = open(QikuMainActivity.class);
        confirmQuickStart(start);
        waitFor(() -> !listener.calls.isEmpty());

        UserAccount guest = saved().get(0);
        assertEquals(1, saved().size());
        assertTrue(guest.getTemporaryUID().length() > 0 && guest.getRecoveryCode().length() > 0);
        assertEquals("onSuccess " + guest.getUserId(), listener.calls.get(0));
        assertEquals(string("lib_dialog_shiwan_save_picture_success"), ShadowToast.getTextOfLatestToast());
        // OR-ing with 0xff000000 forces the alpha byte to ff, so only the RGB parts are compared;
        // a pixel 0x00E8F2FC becomes 0xFFE8F2FC, which is Color.rgb(232, 242, 252).
        assertEquals(Color.rgb(232, 242, 252), savedPictureCorner() | 0xff000000);
        assertTrue(start.isFinishing());
    }

    @Test
    public void guestQuickStartAsksForStorageFirst() throws Exception {
        QikuMainActivity start = open(QikuMainActivity.class);
        confirmQuickStart(start);
        // Without the grant, the quick start asks for WRITE_EXTERNAL_STORAGE and holds back the
        // success callback.
        waitFor(() -> shadowOf(start).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(listener.calls.isEmpty());

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The permission answer is delivered directly, with the SDK's own request code, to
        // simulate a denial.
        start.onRequestPermissionsResult(QikuMainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, storage,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(string("lib_dialog_shiwan_need_grant"), ShadowToast.getTextOfLatestToast());
        assertTrue(listener.calls.isEmpty());

        // A second try makes a second guest; the grant then reports that one alone.
        confirmQuickStart(start);
        // Waits until the second guest is saved before granting, so the grant reports the guest at
        // index 1.
        waitFor(() -> saved().size() == 2);
        start.onRequestPermissionsResult(QikuMainActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, storage,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("onSuccess " + saved().get(1).getUserId()), listener.calls);
        // With no qualifier, the default template is used, and its corner colour differs from the
        // Japanese one.
        assertEquals(Color.rgb(250, 246, 232), savedPictureCorner() | 0xff000000);
    }

    @Test
    public void emailLoginChecksInputThenLogsIn() throws Exception {
        String email = email();
        UserAccount account = member(email, "secret1");
        QikuLoginActivity login = loginScreen();
        View button = view(login, "btn_login");

        // Each click fills one more field. The checks answer in order: empty account, bad format,
        // empty password, the server's text for a wrong password, then an unknown address.
        assertEquals(string("lib_account_empty"), toastAfterClick(button));
        type(login, "et_account", "not-an-email");
        assertEquals(string("lib_input_account_error"), toastAfterClick(button));
        type(login, "et_account", email);
        assertEquals(string("lib_password_empty"), toastAfterClick(button));
        type(login, "et_password", "wrong");
        assertEquals("wrong password", toastAfterClick(button));
        type(login, "et_account", email());
        assertEquals(string("api_login_email_not_exist"), toastAfterClick(button));
        type(login, "et_account", email);
        type(login, "et_password", "secret1");
        // The click runs under TestSupport's offline mode; it must not reach the listener.
        offline(button::performClick);
        assertTrue(listener.calls.isEmpty());

        // Both fields are typed again before the real login.
        type(login, "et_account", email);
        type(login, "et_password", "secret1");
        assertEquals(string("api_login_sucsess"), toastAfterClick(button));
        assertEquals("onSuccess " + account.getUserId(), listener.calls.get(0));
        // The saved copy keeps the password exactly as typed.
        assertEquals("secret1", saved().get(0).getPassword());
        assertTrue(login.isFinishing());

        String slashed = email();
        member(slashed, "pass/word");
        // A password containing a slash still logs in through the client, with the same 1007 code
        // the other successful logins return.
        assertEquals(1007, QikuLoginClient.getInstance().login(slashed, "pass/word").getMessage().getCode());
    }

    @Test
    public void registerMakesAndSavesAnAccount() throws Exception {
        String taken = email();
        UserAccount other = member(taken, "secret1");
        QikuLoginActivity login = loginScreen();
        clickAndWaitForNext(login, "btn_regist");
        QikuInputAccountActivity input = next(login, QikuInputAccountActivity.class);
        View confirm = view(input, "btn_confirm");

        type(input, "et_account", "player@");
        assertEquals(string("lib_input_account_error"), toastAfterClick(confirm));
        type(input, "et_account", taken);
        assertEquals(string("api_regist_exist_email"), toastAfterClick(confirm));
        String email = email();
        type(input, "et_account", email);
        clickAndWaitForNext(input, "btn_confirm");
        QikuSetUserInfoActivity info = next(input, QikuSetUserInfoActivity.class);
        // The info screen names the address chosen on the previous screen.
        assertTrue(((TextView) view(info, "tv_account_descp")).getText().toString().contains(email));
        View regist = view(info, "btn_regist");

        assertEquals(string("lib_nickname_empty"), toastAfterClick(regist));
        // The nickname of an existing member passes the local checks. Once the password is filled,
        // the server rejects it with "nickname exist".
        type(info, "et_name", other.getNickname());
        assertEquals(string("lib_password_empty"), toastAfterClick(regist));
        type(info, "et_password", "secret2");
        assertEquals("nickname exist", toastAfterClick(regist));
        type(info, "et_name", "newcomer" + unique);
        offline(regist::performClick);
        assertTrue(listener.calls.isEmpty());
        clickAndWaitForSuccess(info, "btn_regist");

        UserAccount made = saved().get(0);
        assertEquals(email, made.getEmail());
        assertEquals("onSuccess " + made.getUserId(), listener.calls.get(0));
        // The new account logs in with the password set during registration.
        assertEquals(1007, QikuLoginClient.getInstance().login(email, "secret2").getMessage().getCode());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        String email = email();
        UserAccount account = member(email, "old");
        QikuLoginActivity login = loginScreen();
        clickAndWaitForNext(login, "tv_forget_password");
        QikuForgetPasswordActivity forget = next(login, QikuForgetPasswordActivity.class);
        View confirm = view(forget, "btn_confirm");

        type(forget, "et_account", "nobody");
        assertEquals(string("lib_input_bind_account_error"), toastAfterClick(confirm));
        type(forget, "et_account", email());
        assertEquals(string("api_account_not_exist"), toastAfterClick(confirm));
        type(forget, "et_account", email);
        // printed captures what the click writes to standard output, and mailedCode later pulls
        // this address's code out of it.
        String mail = printed(() -> {
            clickAndWaitForNext(forget, "btn_confirm");
            return null;
        });
        QikuForgetPasswordValidateActivity validate = next(forget, QikuForgetPasswordValidateActivity.class);
        assertTrue(((TextView) view(validate, "tv_validate_has_sent_to")).getText().toString().contains(email));

        Button resend = (Button) view(validate, "btn_left_seconds");
        // After 30 seconds the resend button is still counting down, showing 29 or 30. After 61
        // seconds in all it is clickable again and reads the send-again text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(resend.isClickable());
        assertTrue(resend.getText().toString().startsWith("29") || resend.getText().toString().startsWith("30"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isClickable());
        assertEquals(string("lib_send_again"), resend.getText().toString());
        // The first code is kept to pick a wrong code: 000000, or 111111 when the first code was
        // 000000.
        String old = mailedCode(mail, email);
        // Resending disables the button again and mails a new code, which the correct entry below
        // uses.
        mail = printed(() -> toastAfterClick(resend));
        assertEquals(string("lib_send_again_success"), ShadowToast.getTextOfLatestToast());
        assertFalse(resend.isClickable());

        View check = view(validate, "btn_confirm_validate_code");
        type(validate, "et_validate_code", old.equals("000000") ? "111111" : "000000");
        offline(check::performClick);
        assertEquals("validate code error", toastAfterClick(check));
        type(validate, "et_validate_code", mailedCode(mail, email));
        clickAndWaitForNext(validate, "btn_confirm_validate_code");
        QikuForgetPasswordSetActivity set = next(validate, QikuForgetPasswordSetActivity.class);
        View setButton = view(set, "btn_confirm_new_password");

        // The new-password checks answer in order: empty password, empty confirmation, then two
        // entries that differ.
        assertEquals(string("lib_forget_password_input_password_empty"), toastAfterClick(setButton));
        type(set, "et_new_password", "new1");
        assertEquals(string("lib_forget_password_confirm_input_password_empty"), toastAfterClick(setButton));
        type(set, "et_confirm_new_password", "new2");
        assertEquals(string("lib_forget_password_different_password"), toastAfterClick(setButton));
        type(set, "et_confirm_new_password", "new1");
        clickAndWaitForNext(set, "btn_confirm_new_password");
        assertEquals(string("lib_forget_password_set_success"), ShadowToast.getTextOfLatestToast());

        // A successful reset reopens the login screen with the address filled in, and the new
        // password logs in.
        QikuLoginActivity again = next(set, QikuLoginActivity.class);
        assertEquals(email, ((EditText) view(again, "et_account")).getText().toString());
        type(again, "et_password", "new1");
        clickAndWaitForSuccess(again, "btn_login");
        assertEquals("onSuccess " + account.getUserId(), listener.calls.get(0));
    }

    @Test
    public void guestAccountIsRecoveredByUidAndCode() {
        // Creates a guest straight through the client from a device string, as a quick start
        // would.
        UserAccount guest = QikuLoginClient.getInstance().addTemporaryAccount("device-" + email());
        QikuLoginActivity login = loginScreen();
        clickAndWaitForNext(login, "tv_find_temporary_account");
        QikuRecoveryTemproraryAccountActivity recovery = next(login, QikuRecoveryTemproraryAccountActivity.class);
        View confirm = view(recovery, "btn_confirm");

        // With both fields empty the UID is asked for first, then the recovery code. A wrong code
        // gets the server's "guest not exist" text.
        assertEquals(string("lib_find_temporary_account_uid"), toastAfterClick(confirm));
        type(recovery, "et_uid", guest.getTemporaryUID());
        assertEquals(string("lib_find_temporary_account_recovery_code"), toastAfterClick(confirm));
        type(recovery, "et_recovery_code", "wrong");
        assertEquals("guest not exist", toastAfterClick(confirm));
        type(recovery, "et_recovery_code", guest.getRecoveryCode());
        assertEquals(string("api_login_sucsess"), toastAfterClick(confirm));

        assertEquals("onSuccess " + guest.getUserId(), listener.calls.get(0));
        // The recovered guest is saved on the device.
        assertEquals(guest.getTemporaryUID(), saved().get(0).getTemporaryUID());
    }

    /** Saves a member and a guest, as earlier logins on this device did. */
    private UserAccount[] saveMemberAndGuest() {
        // DataStorage is set up before anything is saved. The member is put first and the guest
        // second, so the list rows are 0 for the member and 1 for the guest.
        DataStorage.init(app);
        UserAccount member = member(email(), "secret1");
        // The typed password is set on the returned account, so the saved copy carries it whatever
        // the server returned.
        member.setPassword("secret1");
        UserAccount guest = QikuLoginClient.getInstance().addTemporaryAccount("device-" + email());
        DataStorage.instance().putUserAccount(member);
        DataStorage.instance().putUserAccount(guest);
        return new UserAccount[]{member, guest};
    }

    private View row(QikuSelectAccountActivity select, int position) {
        // Opens the saved-accounts popup and builds the row at this position from its adapter with
        // no recycled view.
        view(select, "lib_select_account_layout").performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void savedAccountsArePickedAndLoggedIn() throws Exception {
        UserAccount[] accounts = saveMemberAndGuest();
        QikuSelectAccountActivity select = open(QikuSelectAccountActivity.class);
        View login = view(select, "tv_login");
        TextView otherLogin = (TextView) view(select, "tv_other_login");
        assertEquals(string("lib_start_other_login_method"), otherLogin.getText().toString());
        // Logging in before any account is picked only shows a toast asking to select one.
        assertEquals(string("lib_start_select_account"), toastAfterClick(login));

        row(select, 1).performClick();
        assertEquals(accounts[1].getNickname(), ((TextView) view(select, "tv_name")).getText().toString());
        offline(login::performClick);
        assertTrue(listener.calls.isEmpty());
        // For a guest, the other-login text becomes the email-binding text and the guest icon is
        // shown. Picking the member below restores both.
        assertEquals(string("lib_binging_email"), otherLogin.getText().toString());
        assertEquals(GetItemId.getDrawableResIDByName(app, "lib_nick_icon_temp"),
                shadowOf(((ImageView) view(select, "lib_platform_tip")).getDrawable()).getCreatedFromResId());
        assertEquals(string("api_login_sucsess"), toastAfterClick(login));
        assertEquals("onSuccess " + accounts[1].getUserId(), listener.calls.get(0));

        row(select, 0).performClick();
        assertEquals(string("lib_start_other_login_method"), otherLogin.getText().toString());
        assertEquals(GetItemId.getDrawableResIDByName(app, "lib_platform_tip_privivia"),
                shadowOf(((ImageView) view(select, "lib_platform_tip")).getDrawable()).getCreatedFromResId());
        assertEquals(string("api_login_sucsess"), toastAfterClick(login));
        assertEquals("onSuccess " + accounts[0].getUserId(), listener.calls.get(1));

        otherLogin.performClick();
        // For a member, the other-login link opens the email login screen.
        assertEquals(QikuLoginActivity.class.getName(),
                shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedAccountsAreDeletedOnlyOnConfirm() {
        saveMemberAndGuest();
        QikuSelectAccountActivity select = open(QikuSelectAccountActivity.class);
        // The two buttons of the delete confirmation dialog.
        int confirm = GetItemId.getIdResIDByName(app, "positiveButton");
        int cancel = GetItemId.getIdResIDByName(app, "negativeButton");

        row(select, 0).findViewById(GetItemId.getIdResIDByName(app, "lib_delete")).performClick();
        ShadowDialog.getLatestDialog().findViewById(cancel).performClick();
        // Cancelling leaves both saved accounts.
        assertEquals(2, saved().size());

        row(select, 0).findViewById(GetItemId.getIdResIDByName(app, "lib_delete")).performClick();
        ShadowDialog.getLatestDialog().findViewById(confirm).performClick();
        assertEquals(1, saved().size());
        // Deleting one of two accounts keeps this screen, with no other screen started.
        assertNull(shadowOf(select).peekNextStartedActivity());

        row(select, 0).findViewById(GetItemId.getIdResIDByName(app, "lib_delete")).performClick();
        ShadowDialog.getLatestDialog().findViewById(confirm).performClick();
        assertTrue(saved().isEmpty());
        // Deleting the last account returns to the start screen and finishes this one.
        next(select, QikuMainActivity.class);
        assertTrue(select.isFinishing());
    }

    @Test
    public void emailIsBoundToAGuest() throws Exception {
        UserAccount[] accounts = saveMemberAndGuest();
        UserAccount guest = accounts[1];
        QikuSelectAccountActivity select = open(QikuSelectAccountActivity.class);
        row(select, 1).performClick();
        // With the guest picked, the other-login link leads to email binding.
        view(select, "tv_other_login").performClick();
        QikuBindingInputAccountActivity input = next(select, QikuBindingInputAccountActivity.class);
        View confirm = view(input, "lib_confirm");

        type(input, "et_account", "guest@");
        assertEquals(string("lib_input_account_error"), toastAfterClick(confirm));
        type(input, "et_account", accounts[0].getEmail());
        assertEquals(string("api_regist_exist_email"), toastAfterClick(confirm));
        String email = email();
        type(input, "et_account", email);
        offline(confirm::performClick);
        String mail = printed(() -> {
            clickAndWaitForNext(input, "lib_confirm");
            return null;
        });
        QikuBindingValidateActivity validate = next(input, QikuBindingValidateActivity.class);
        assertTrue(((TextView) view(validate, "tv_validate_has_sent_to")).getText().toString().contains(email));

        Button resend = (Button) view(validate, "btn_left_seconds");
        // The resend countdown starts as soon as the code is sent; 61 seconds of idling make the
        // button clickable again.
        assertFalse(resend.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isClickable());
        String first = mailedCode(mail, email);
        mail = printed(() -> toastAfterClick(resend));
        View check = view(validate, "btn_confirm_validate_code");
        // The wrong code is chosen from the first mailed code as in the password reset, and the
        // second mailed code is the one accepted.
        type(validate, "et_validate_code", first.equals("000000") ? "111111" : "000000");
        offline(check::performClick);
        assertEquals("validate code error", toastAfterClick(check));
        type(validate, "et_validate_code", mailedCode(mail, email));
        clickAndWaitForNext(validate, "btn_confirm_validate_code");
        QikuBindingSetUserInfoActivity info = next(validate, QikuBindingSetUserInfoActivity.class);
        View regist = view(info, "btn_regist");

        assertEquals(string("lib_nickname_empty"), toastAfterClick(regist));
        type(info, "et_name", "bound" + unique);
        assertEquals(string("lib_password_empty"), toastAfterClick(regist));
        type(info, "et_password", "secret3");
        offline(regist::performClick);
        assertTrue(listener.calls.isEmpty());
        clickAndWaitForSuccess(info, "btn_regist");

        // Binding reports the guest's own userId.
        assertEquals("onSuccess " + guest.getUserId(), listener.calls.get(0));
        // The list still holds two accounts; the bound account sits at index 1 with the guest's
        // userId and the new address, and that address now logs in by email.
        assertEquals(2, saved().size());
        UserAccount bound = saved().get(1);
        assertEquals(guest.getUserId(), bound.getUserId());
        assertEquals(email, bound.getEmail());
        assertEquals(1007, QikuLoginClient.getInstance().login(email, "secret3").getMessage().getCode());
    }
}
