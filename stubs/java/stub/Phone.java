/*
 * Stand-in for the phone around the app under Robolectric. It does only the host's part:
 * NFC hardware, an sd card, the launcher, the NFC service handing a tag to the scanner,
 * the activity stack opening the screen the app starts and going back; nothing of the
 * app's own logic. Used by the start (AppRun) and by the tests.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Environment;
import android.os.Looper;

import com.galviza.antifake.activity.ResultActivity;
import com.galviza.antifake.activity.SensorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.function.Supplier;

public class Phone {

    public static final Path SDCARD = Paths.get("target", "sdcard").toAbsolutePath();

    /** A phone with an sd card, with or without NFC; the app's process id is this JVM's, as logcat shows it. */
    public static void setUp(boolean nfc) {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, nfc);
    }

    /** Starts the scanner as the launcher does, or, given a tag, as the NFC service does for it. */
    public static ActivityController<SensorActivity> launch(Tag tag) {
        Intent intent = tag == null ? app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                : tagIntent(tag).setClass(app(), SensorActivity.class);
        return settle(() -> Robolectric.buildActivity(SensorActivity.class, intent).setup());
    }

    /** Hands a tag to the scanner in front and opens the screen it starts (null if none). */
    public static ActivityController<ResultActivity> scan(ActivityController<SensorActivity> scanner, Tag tag) {
        settle(() -> scanner.newIntent(tagIntent(tag)));
        return open(scanner);
    }

    /** Opens the result screen the scanner started, the scanner going behind it (null if none). */
    public static ActivityController<ResultActivity> open(ActivityController<SensorActivity> scanner) {
        ShadowActivity.IntentForResult started = shadowOf(scanner.get()).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        scanner.pause();
        ActivityController<ResultActivity> result =
                settle(() -> Robolectric.buildActivity(ResultActivity.class, started.intent).setup());
        scanner.stop();
        return result;
    }

    /** Taps the action bar's home item; when the result screen finishes, the scanner comes back in front. */
    public static void back(ActivityController<SensorActivity> scanner, ActivityController<ResultActivity> result) {
        // Only the action bar's home item is imitated; the hardware back key, which on a phone
        // goes to onBackPressed, is not.
        result.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        if (result.get().isFinishing()) {
            result.pause();
            ShadowActivity finished = shadowOf(result.get());
            shadowOf(scanner.get()).receiveResult(result.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
            settle(() -> scanner.restart().resume());
            result.stop().destroy();
        }
    }

    /** Runs an action, waits for the threads it started, then handles the main looper's messages. */
    public static <T> T settle(Supplier<T> action) {
        // A phone never waits for background work. Here each new non-daemon thread of class Thread
        // is joined for up to 10 s before the looper runs, so a network reply is handled by the
        // time the call returns.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        T value = action.get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon() && thread.getClass() == Thread.class) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    private static Intent tagIntent(Tag tag) {
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
