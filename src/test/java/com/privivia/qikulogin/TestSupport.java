package com.privivia.qikulogin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.privivia.qikulogin.client.QikuLoginClient;
import com.privivia.qikulogin.game.OnQikuLoginListener;
import com.privivia.qikulogin.util.DataStorage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/** The account-server stand-in, the SDK's singletons between tests, and waiting on its threads. */
public final class TestSupport {
    private static String rootUrl;

    private TestSupport() {
    }

    /** Starts stubs/AccountServer once and points the clients, and HttpClientUtil's proxy, at it. */
    public static synchronized String startServer() throws Exception {
        if (rootUrl == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Class.forName("AccountServer").getMethod("main", String[].class)
                    .invoke(null, (Object) new String[]{String.valueOf(port)});
            rootUrl = "http://127.0.0.1:" + port + "/api";
            System.setProperty("qikulogin.rootUrl", rootUrl);
            System.setProperty("qikulogin.proxyHost", "127.0.0.1");
            System.setProperty("qikulogin.proxyPort", String.valueOf(port));
        }
        return rootUrl;
    }

    /**
     * Forgets the screens, saved accounts and floating window that an earlier test left, and has
     * the stand-in running before any client reads its root URL.
     */
    public static void resetSdk() throws Exception {
        startServer();
        clearStatic(DataStorage.class, "instance");
        clearStatic(DesktopLayout.class, "instance");
        Field list = QikuLoginApplication.class.getDeclaredField("activityList");
        list.setAccessible(true);
        ((List<?>) list.get(QikuLoginApplication.getInstance())).clear();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, while the screens' worker threads finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /**
     * Clicks while the account server can't be reached, as on a lost network: waits for the
     * screen's worker threads, runs what they posted, and fails if any of them threw.
     */
    public static void offline(Runnable click) throws Exception {
        Field url = QikuLoginClient.class.getDeclaredField("rootUrl");
        url.setAccessible(true);
        Object root = url.get(QikuLoginClient.getInstance());
        try (ServerSocket closed = new ServerSocket(0)) {
            url.set(QikuLoginClient.getInstance(), "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }
        List<Throwable> thrown = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            click.run();
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(worker) && !worker.isDaemon()) {
                    worker.join(15000);
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            url.set(QikuLoginClient.getInstance(), root);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    /** Opens the screen that this one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        if (!intent.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the call and returns what it printed, for the stand-ins that print. */
    public static String printed(Callable<?> call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            call.call();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }

    /** The validation code that the stand-in "mailed" in this output. */
    public static String mailedCode(String printed, String email) {
        Matcher m = Pattern.compile("mail to " + Pattern.quote(email) + ": validation code (\\d+)").matcher(printed);
        if (!m.find()) {
            fail("no code mailed to " + email + " in: " + printed);
        }
        return m.group(1);
    }

    /** Records what the SDK reports to the game. */
    public static class Listener implements OnQikuLoginListener {
        public final List<String> calls = new ArrayList<String>();

        @Override
        public void onSuccess(String userId) {
            calls.add("onSuccess " + userId);
        }

        @Override
        public void onFinish() {
            calls.add("onFinish");
        }

        @Override
        public void onExit() {
            calls.add("onExit");
        }
    }
}
