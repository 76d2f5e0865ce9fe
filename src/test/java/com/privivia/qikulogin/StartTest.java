/*
 * Drives the SDK the way a game does: it starts login from a plain or Unity host activity, steps
 * through the screens the SDK opens, and checks what the game is told through a recording listener
 * or through printed Unity messages. The tests also cover closing every SDK screen, the floating
 * window's panel toggle, its drag and its exit, the older floating-window service, MainActivity's
 * repeated guest starts and RecoveryDialog. Screens are opened one after another with
 * TestSupport.next, which builds the activity the previous one started. Guest starts run on worker
 * threads, so results are awaited with waitFor, which keeps draining the main looper.
 */
package com.privivia.qikulogin;

import static com.privivia.qikulogin.TestSupport.next;
import static com.privivia.qikulogin.TestSupport.printed;
import static com.privivia.qikulogin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.privivia.qikulogin.activity.MainActivity;
import com.privivia.qikulogin.activity.QikuLoginActivity;
import com.privivia.qikulogin.activity.QikuMainActivity;
import com.privivia.qikulogin.activity.QikuSelectAccountActivity;
import com.privivia.qikulogin.floatingwindow.FloatViewService;
import com.privivia.qikulogin.game.QikuLoginSDK;
import com.privivia.qikulogin.game.QikuSDKForUnityActivity;
import com.privivia.qikulogin.util.DataStorage;
import com.privivia.qikulogin.util.GetItemId;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start as a game does it, the close, the floating window, MainActivity and RecoveryDialog. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Records onSuccess, onFinish and onExit in call order, so each test checks the first or
     * second call by index.
     */
    private final TestSupport.Listener listener = new TestSupport.Listener();
    /**
     * Plain activity that plays the game hosting the SDK; tests check that it is left running when
     * the SDK closes.
     */
    private Activity game;

    @Before
    public void reset() throws Exception {
        TestSupport.resetSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A quick start needs two taps: the quick-start view opens a dialog, and its confirm button,
     * looked up by name in the latest dialog, begins the guest start.
     */
    private static void confirmQuickStart(Activity screen, View quickStart) {
        quickStart.performClick();
        ShadowDialog.getLatestDialog().findViewById(GetItemId.getIdResIDByName(screen, "lib_dialog_shiwan_confirm")).performClick();
    }

    /**
     * Reads a private View field by reflection; it looks only at fields declared on the owner's
     * own class.
     */
    private static View field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(owner);
    }

    @Test
    public void unityGameGetsEveryResultAsAUnityMessage() throws Exception {
        // The permission is granted before the Unity activity is built; the guest start in
        // MainActivity's test also writes a picture to shared storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QikuSDKForUnityActivity unity = Robolectric.buildActivity(QikuSDKForUnityActivity.class).setup().get();
        // Unity results are printed to standard output, so the whole flow runs inside printed and
        // the captured text is searched afterwards.
        String messages = printed(() -> {
            unity.loginForgame(unity, "GameManager", "OnLoginSuccess", "OnLoginFinish", "OnExit");
            QikuMainActivity start = next(unity, QikuMainActivity.class);
            confirmQuickStart(start, start.llQuickStart);
            // The guest start finishes the start screen from a worker thread, so the test waits
            // until it is finishing before starting login a second time.
            waitFor(start::isFinishing);

            // With an account saved, the next start opens the saved-accounts screen.
            unity.loginForgame(unity, "GameManager", "OnLoginSuccess", "OnLoginFinish", "OnExit");
            QikuMainActivity again = next(unity, QikuMainActivity.class);
            QikuSelectAccountActivity select = next(again, QikuSelectAccountActivity.class);
            select.findViewById(GetItemId.getIdResIDByName(select, "login_start_close")).performClick();

            DesktopLayout.getInstance().show();
            field(DesktopLayout.getInstance(), "llExit").performClick();
            return null;
        });
        // The success message must carry the user id saved by the first quick start, the only
        // account in storage at this point.
        String userId = DataStorage.instance().getUseraccountList().get(0).getUserId();
        assertTrue(messages, messages.contains("UnitySendMessage(GameManager, OnLoginSuccess, " + userId + ")"));
        // Finish and exit are sent with an empty argument, hence the empty text after the last
        // comma.
        assertTrue(messages, messages.contains("UnitySendMessage(GameManager, OnLoginFinish, )"));
        assertTrue(messages, messages.contains("UnitySendMessage(GameManager, OnExit, )"));
    }

    @Test
    public void closeCallsOnFinishAndClosesEverySdkScreen() {
        QikuLoginSDK.getInstance().loginForGame(game, listener);
        QikuMainActivity start = next(game, QikuMainActivity.class);
        // This screen is built directly and not started from the flow; it must still be finished
        // by the close, showing that the close reaches SDK screens beyond the one tapped.
        QikuLoginActivity login = Robolectric.buildActivity(QikuLoginActivity.class).setup().get();
        start.ivClose.performClick();
        assertEquals("onFinish", listener.calls.get(0));
        assertTrue(start.isFinishing());
        assertTrue(login.isFinishing());
        // Only SDK screens close; the host game activity must keep running.
        assertFalse(game.isFinishing());
    }

    @Test
    public void floatingWindowTogglesItsPanelMovesWithADragAndExits() throws Exception {
        QikuLoginSDK.getInstance().loginForGame(game, listener);
        DesktopLayout desktop = DesktopLayout.getInstance();
        View window = field(desktop, "view");
        // Starting login already attaches the floating window, before show is called.
        assertNotNull(window.getParent());
        desktop.show();
        View logo = field(desktop, "linearLayoutLogo");
        View content = field(desktop, "content");
        assertNotNull(window.getParent());

        // Each tap on the logo flips the panel, so two taps bring it back to hidden.
        logo.performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        logo.performClick();
        assertEquals(View.GONE, content.getVisibility());

        long down = SystemClock.uptimeMillis();
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A move from (10,10) to (300,500) must shift the window by the drag distance: 300 − 10
        // gives x 290 and 500 − 10 gives y 490.
        logo.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 300, 500, 0));
        // The position update is posted to the main looper, so the looper is drained before the
        // layout parameters are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(290, QikuLoginApplication.getInstance().getWmParams().x);
        assertEquals(490, QikuLoginApplication.getInstance().getWmParams().y);

        field(desktop, "llExit").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onExit", listener.calls.get(0));
        // On exit the listener is told first, then both the inner view and the layout itself are
        // detached from their parents.
        assertNull(window.getParent());
        assertNull(desktop.getParent());
    }

    @Test
    public void earlierFloatingWindowServiceExitsAndStopsItself() throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = game.getComponentName();
        // The shadow ActivityManager reports the game as the top task before the service is
        // created.
        shadowOf(game.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        FloatViewService service = Robolectric.buildService(FloatViewService.class).create().get();
        Field exitListener = FloatViewService.class.getDeclaredField("qikuLoginListener");
        exitListener.setAccessible(true);
        // The listener is a static field, hence the null owner when it is set.
        exitListener.set(null, listener);

        field(service, "llExit").performClick();
        assertEquals("onExit", listener.calls.get(0));
        assertNull(field(service, "view").getParent());
        // After exit the service must have removed its view and stopped itself rather than being
        // stopped from outside.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mainActivityGuestStartUsesTheAdvertisingIdAndShowsTheFloatingWindow() throws Exception {
        QikuLoginSDK.getInstance().loginForGame(game, listener);
        // loginForGame starts QikuMainActivity; that intent is taken off the queue here so that
        // next finds the MainActivity started on the line after.
        shadowOf(game).getNextStartedActivity();
        MainActivity.startQikuLoginSDKActivity(game);
        MainActivity main = next(game, MainActivity.class);

        confirmQuickStart(main, main.llQuickStart);
        waitFor(() -> !listener.calls.isEmpty());
        String userId = DataStorage.instance().getUseraccountList().get(0).getUserId();
        assertEquals("onSuccess " + userId, listener.calls.get(0));
        // A guest start saves one picture of the guest's credentials to the shared Pictures
        // folder.
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);
        assertNotNull(field(DesktopLayout.getInstance(), "view").getParent());

        // MainActivity stays open: a second guest start is saved and reported, and the one
        // floating window stays up.
        confirmQuickStart(main, main.llQuickStart);
        // The second start reports the second saved account's id, so storage now holds two entries
        // in start order.
        waitFor(() -> listener.calls.size() == 2);
        String secondId = DataStorage.instance().getUseraccountList().get(1).getUserId();
        assertEquals("onSuccess " + secondId, listener.calls.get(1));
        assertNotNull(field(DesktopLayout.getInstance(), "view").getParent());

        main.llEmailLogin.performClick();
        // The email-login entry must start QikuLoginActivity; next fails if it starts any other
        // screen.
        next(main, QikuLoginActivity.class);
    }

    @Test
    public void mainActivityClosesBeforeAnyGuestStart() {
        QikuLoginSDK.getInstance().loginForGame(game, listener);
        shadowOf(game).getNextStartedActivity();
        MainActivity.startQikuLoginSDKActivity(game);
        MainActivity main = next(game, MainActivity.class);
        main.ivClose.performClick();
        assertEquals("onFinish", listener.calls.get(0));
        // Closing before any guest start reports onFinish only, since no account was made.
        assertTrue(main.isFinishing());
    }

    @Test
    public void recoveryDialogRunsItsCallbackAndCloses() {
        // A one-element array lets the callback lambda change the flag.
        boolean[] confirmed = {false};
        RecoveryDialog dialog = new RecoveryDialog(game);
        dialog.setRecoveryDialogCallback(() -> confirmed[0] = true);
        dialog.show();
        assertTrue(dialog.dialog.isShowing());
        dialog.confirm.performClick();
        assertTrue(confirmed[0]);
        // Confirming both runs the callback and dismisses the dialog.
        assertFalse(dialog.dialog.isShowing());
    }
}
