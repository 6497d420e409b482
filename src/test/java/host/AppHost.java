package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Android's part for the app under Robolectric: starts the launcher activity that the manifest
 * names, creates the services and activities that the app starts, hands bound services their binder,
 * pumps the main looper while the app's own threads work, and shows what is on the screen.
 */
public final class AppHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(application);
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>(); // screens the app has started, oldest first

    /** A new host on which the user has signed in to the stand-in server (started unless it runs) and reached the main screen. */
    public static AppHost signedIn(String user, String password) throws Exception {
        return signedIn(user, password, 60000);
    }

    /** As {@link #signedIn(String, String)}, waiting for the main screen at most the given time. */
    public static AppHost signedIn(String user, String password, long millis) throws Exception {
        String enterprise = StandinServer.ensureRunning();
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.signIn(enterprise, user, password);
        if (!host.waitFor(ak.im.ui.activity.MainActivity.class, millis)) throw new AssertionError(user + " did not reach the main screen");
        return host;
    }

    /** Starts a second app (the peer class, run by JUnitCore) in its own process on another device, against the same stand-in server
     * (java.io open to Robolectric, which a peer with native graphics needs to decode a file). */
    public static Process secondApp(String peerClass, String log) throws java.io.IOException {
        return secondApp(peerClass, log, "7b4d0f2a1c8e3596");
    }

    /** As {@link #secondApp(String, String)}, on the device of the given ANDROID_ID (a third device beside the second app's). */
    public static Process secondApp(String peerClass, String log, String androidId) throws java.io.IOException {
        return new ProcessBuilder("java", "--add-opens=java.base/java.io=ALL-UNNAMED", "-Drobolectric.usePreinstrumentedJars=false", "-Ddevice.androidId=" + androidId,
                "-Dmaven.repo.local=" + System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository"),
                "-Dstandin.httpsPort=" + Integer.getInteger("standin.httpsPort", 30149),
                "-Dstandin.xmppPort=" + Integer.getInteger("standin.xmppPort", 30150),
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", peerClass)
                .redirectErrorStream(true).redirectOutput(new File(log)).start();
    }

    /** Starts the activity that the manifest marks as the launcher. */
    public Activity launch() throws Exception {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        start(intent);
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.get().getClass() == cls && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            below.newIntent(intent); // as Android does: a single-top screen already on top takes the new intent
            return;
        }
        if (below != null) below.pause();
        List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // the task's screens close for the new one
            cleared.addAll(stack);
            stack.clear();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null) below.stop(); // as Android does: the new screen starts before the old one stops
        for (ActivityController<? extends Activity> done : cleared) done.destroy();
    }

    @SuppressWarnings("unchecked")
    private boolean startServices() throws Exception {
        boolean any = false;
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; any = true) {
            ComponentName cn = i.getComponent();
            Service existing = null;
            for (Service s : services) if (s.getClass().getName().equals(cn.getClassName())) existing = s;
            if (existing == null) {
                existing = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), i).create().get();
                services.add(existing);
                IBinder binder = existing.onBind(i);
                if (binder != null) shadowApp.setComponentNameAndServiceForBindService(cn, binder);
            }
            existing.onStartCommand(i, 0, 1);
        }
        return any;
    }

    /** Lets the app run for the given time, following the activities it starts and finishes. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            Intent next; // Robolectric hands back the newest first; Android starts them in the order the app asked
            for (int at = started.size(); (next = shadowApp.getNextStartedActivity()) != null; ) started.add(at, next);
            next = started.isEmpty() ? null : started.remove(0);
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            for (int i = stack.size() - 2; i >= 0; i--) { // as Android does: a screen that finishes under the top is destroyed at once
                if (stack.get(i).get().isFinishing()) stack.remove(i).destroy();
            }
            while (!stack.isEmpty() && current().isFinishing()) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                done.pause();
                if (!stack.isEmpty()) {
                    try { // the result of an activity started for one goes back to its starter
                        shadowOf(current()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    } catch (RuntimeException notForResult) {
                        // started without a request code
                    }
                    stack.get(stack.size() - 1).restart().resume();
                }
                done.stop().destroy();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Android's part when the app's process ends (as its sign-out kills it): the services that stopped themselves
     * have been destroyed, and the screens, services, connection and open database go with the process; the next start
     * is a new process that has not signed in yet, on the files kept. */
    public void processEnded() throws Exception {
        for (Service s : services) if (shadowOf(s).isStoppedBySelf()) s.onDestroy();
        services.clear();
        stack.clear();
        org.jivesoftware.smack.tcp.XMPPTCPConnection c = app.im.sdk.manager.ConnectionManager.getInstance().getConnection();
        if (c != null) c.instantShutdown();
        NewProcess.clear("app.im.sdk.manager.PrivateInfoManager", "dbHelper");
        ak.database.DataBaseHelper.destroy();
        ak.application.AKApplication.setAppHadLogin(false);
    }

    /** Lets the main screen's clock pass the 500 ms after which it builds its side menu. */
    public void awaitSideMenu() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Opens the main screen's side menu as a user does, by a tap on the title's image once the menu is built (and its
     * lists have loaded), and lets its slide-in play out. */
    public void openSideMenu() throws Exception {
        awaitSideMenu();
        settle(2000);
        tap(current().findViewById(app.R.id.ivTitleName), 0);
        awaitSideMenu();
        settle(500);
    }

    /** Waits until the current screen is of the given class, or the time is out. */
    public boolean waitFor(Class<? extends Activity> cls, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            settle(100);
            if (cls.isInstance(current())) return true;
        }
        return false;
    }

    /** Waits until the latest toast shows the text, failing otherwise. */
    public void waitForToast(String text) throws Exception {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) settle(100);
        org.junit.Assert.assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** A finger's press at the middle of the view's place in its window and its release after the given time (a long
     * press from 500 ms): the window hands it to whatever view stands there, so a view 0 px high takes none. */
    public static void tap(View v, long holdMillis) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View window = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (long held = 0; held < holdMillis; held += 20) { // the app's own threads run on while the finger stays down
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.min(20, holdMillis - held)));
            java.util.concurrent.locks.LockSupport.parkNanos(Math.min(20, holdMillis - held) * 1000000L);
        }
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + holdMillis, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getPressedStateDuration())); // a list clicks its row once the row has looked pressed
    }

    public void type(int id, String text) {
        ((EditText) current().findViewById(id)).setText(text);
    }

    public void click(int id) {
        current().findViewById(id).performClick();
    }

    /** The texts that the current screen shows, one per visible text view. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(current().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t == null || t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Prints the current screen's texts and writes its picture to the given file. */
    public void show(File png) throws Exception {
        Activity a = current();
        System.out.println("Screen: " + a.getClass().getName());
        for (String t : texts()) System.out.println("  " + t);
        View root = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Passes the first-run guide the way a user does: to its last page, then its start button. */
    public void passGuide() throws Exception {
        View pager = current().findViewById(app.R.id.guide_pager);
        if (pager == null || !pager.isShown()) return;
        android.support.v4.view.ViewPager vp = (android.support.v4.view.ViewPager) pager;
        vp.setCurrentItem(vp.getAdapter().getCount() - 1, false);
        settle(200);
        click(app.R.id.start_use_btn);
        settle(1500);
    }

    /** Signs in as a user does: the enterprise address, then the account and password. */
    public void signIn(String enterprise, String user, String password) throws Exception {
        chooseServer(enterprise);
        View category = null; // the sign-in form shows once the chosen server's settings are in, later on a busy machine
        for (int i = 0; i < 200 && ((category = current().findViewById(app.R.id.tv_login_category)) == null || !category.isShown()); i++) settle(100);
        click(app.R.id.tv_login_category); // sign in with the account ID rather than a phone number
        settle(200);
        type(app.R.id.account_txt, user);
        type(app.R.id.pwd_txt, password);
        click(app.R.id.login_btn);
    }

    /** Passes the guide and chooses the server by the enterprise address, as a user does. */
    public void chooseServer(String enterprise) throws Exception {
        passGuide();
        click(app.R.id.enterprise_name_tv);
        settle(500);
        type(app.R.id.modify_enterprise_name_txt, enterprise);
        click(app.R.id.modify_enterprise_name_cfm_btn);
        String choose = application.getString(app.R.string.choose_this_server);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end
                && !choose.contentEquals(((TextView) current().findViewById(app.R.id.modify_enterprise_name_cfm_btn)).getText())) {
            settle(200);
        }
        click(app.R.id.modify_enterprise_name_cfm_btn);
        settle(1000);
    }
}
