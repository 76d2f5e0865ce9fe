/*
 * Opens every SDK screen, dialog, list row and the floating-window layout under Robolectric and
 * checks that each comes up with the views its code uses. Each test starts from
 * TestSupport.resetSdk, which clears the SDK's singletons and the list of open screens, and
 * DataStorage is then bound to a plain host activity, which the screens need for saved accounts.
 * Screens are checked by reading every declared View field by reflection after setup. The list and
 * floating-window checks resolve view and drawable ids by name through GetItemId instead of using
 * R constants.
 */
package com.privivia.qikulogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.privivia.qikulogin.activity.MainActivity;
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
import com.privivia.qikulogin.model.UserAccount;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Every screen, dialog and list row opens with the views that the code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Plain activity used as the context for storage, dialogs, the adapter and intents; it is
     * rebuilt before each test.
     */
    private Activity host;

    @Before
    public void reset() throws Exception {
        TestSupport.resetSdk();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // DataStorage must be bound again here, because resetSdk has just cleared its instance and
        // the screens read saved accounts through it.
        DataStorage.init(host);
    }

    @Test
    public void everyScreenOpensWithItsViews() throws Exception {
        // Guest account passed to screens that read a selected account; its null first two fields
        // leave it without an email or password, and "guest1" is the name shown for it in list
        // rows.
        UserAccount guest = new UserAccount(null, null, "guest1", "12345678", "abc");
        List<Class<? extends Activity>> screens = Arrays.asList(MainActivity.class, QikuMainActivity.class,
                QikuLoginActivity.class, QikuSelectAccountActivity.class, QikuInputAccountActivity.class,
                QikuSetUserInfoActivity.class, QikuForgetPasswordActivity.class,
                QikuForgetPasswordValidateActivity.class, QikuForgetPasswordSetActivity.class,
                QikuRecoveryTemproraryAccountActivity.class, QikuBindingInputAccountActivity.class,
                QikuBindingValidateActivity.class, QikuBindingSetUserInfoActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // Every screen gets the same two extras, so screens that read an email or a selected
            // account find one whatever their place in the flow.
            Intent intent = new Intent(host, screen).putExtra("email", "player@mail.example.com")
                    .putExtra("selectedUserAccount", guest);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Only fields declared on the screen class itself are checked, not inherited ones; a
            // null View field means setup never bound that view.
            for (Field field : screen.getDeclaredFields()) {
                // The listView field is left out of the check; every other View field must be set.
                if (View.class.isAssignableFrom(field.getType()) && !field.getName().equals("listView")) {
                    field.setAccessible(true);
                    assertNotNull(screen.getSimpleName() + "." + field.getName(), field.get(activity));
                }
            }
        }
    }

    @Test
    public void startScreenIsChineseElsewhere() {
        QikuMainActivity start = Robolectric.buildActivity(QikuMainActivity.class).setup().get();
        // With no language qualifier the device runs in English, and the start screen still shows
        // this Chinese label as the first child of its quick-start row.
        assertEquals("快速开始", ((TextView) start.llQuickStart.getChildAt(0)).getText().toString());
    }

    @Test
    @Config(qualifiers = "ja")
    public void startScreenIsJapaneseOnAJapaneseDevice() {
        QikuMainActivity start = Robolectric.buildActivity(QikuMainActivity.class).setup().get();
        // The "ja" qualifier switches the device locale, and the same first child then carries the
        // Japanese label.
        assertEquals("クイックスタート", ((TextView) start.llQuickStart.getChildAt(0)).getText().toString());
    }

    @Test
    public void dialogsShowWithTheirButtons() {
        ShiWanDialog shiWan = new ShiWanDialog(host);
        shiWan.show();
        assertTrue(shiWan.dialog.isShowing());
        assertNotNull(shiWan.confirm);

        RecoveryDialog recovery = new RecoveryDialog(host);
        recovery.show();
        assertTrue(recovery.dialog.isShowing());
        assertNotNull(recovery.confirm);

        // This dialog is read through the latest shown dialog rather than a field of its own, and
        // null is passed for its third argument.
        DeleteUserAccountDialog delete = new DeleteUserAccountDialog(host, new UserAccount(), null);
        delete.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(delete.confirm);
        assertNotNull(delete.cancel);
    }

    @Test
    public void listRowShowsNameAndKindAndReportsItsAccount() {
        UserAccount member = new UserAccount("player@mail.example.com", "member1", "secret");
        UserAccount guest = new UserAccount(null, null, "guest1", "12345678", "abc");
        List<UserAccount> selected = new ArrayList<UserAccount>();
        List<UserAccount> deleted = new ArrayList<UserAccount>();
        // The two method references record which account the adapter reports for a row tap and for
        // a delete tap.
        UserAccountAdapter adapter = new UserAccountAdapter(host, Arrays.asList(member, guest),
                selected::add, deleted::add);
        ListView parent = new ListView(host);

        View memberRow = adapter.getView(0, null, parent);
        assertEquals("member1", text(memberRow, "lib_name"));
        assertEquals(drawable("lib_platform_tip_privivia"), icon(memberRow, "lib_platform_tip"));
        // Passing the member row back as convertView checks that a reused row is bound again with
        // the guest's name and icon rather than keeping the member's.
        View guestRow = adapter.getView(1, memberRow, parent);
        assertEquals("guest1", text(guestRow, "lib_name"));
        assertEquals(drawable("lib_nick_icon_temp"), icon(guestRow, "lib_platform_tip"));

        // Tapping the row reports a selection, and tapping its delete view reports a deletion;
        // both lists must hold only the guest, so neither tap leaks the member row's account.
        guestRow.performClick();
        guestRow.findViewById(GetItemId.getIdResIDByName(host, "lib_delete")).performClick();
        assertEquals(Arrays.asList(guest), selected);
        assertEquals(Arrays.asList(guest), deleted);
    }

    private String text(View row, String id) {
        // Views are found by their resource name, resolved at run time through GetItemId.
        return ((TextView) row.findViewById(GetItemId.getIdResIDByName(host, id))).getText().toString();
    }

    private int icon(View row, String id) {
        ImageView image = row.findViewById(GetItemId.getIdResIDByName(host, id));
        // The shadow records which drawable resource the ImageView was loaded from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private int drawable(String name) {
        return GetItemId.getDrawableResIDByName(host, name);
    }

    @Test
    public void floatingWindowLayoutInflatesWithItsPanelClosed() throws Exception {
        DesktopLayout.init(host);
        Field content = DesktopLayout.class.getDeclaredField("content");
        content.setAccessible(true);
        // The private content panel is read by reflection; right after init it must start hidden,
        // which is the closed state the floating-window tests toggle from.
        assertEquals(View.GONE, ((LinearLayout) content.get(DesktopLayout.getInstance())).getVisibility());
    }
}
