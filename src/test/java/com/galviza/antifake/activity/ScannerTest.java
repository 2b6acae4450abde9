package com.galviza.antifake.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.galviza.antifake.R;
import com.galviza.antifake.config.AppConfig;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.nio.file.Files;

import stub.Phone;
import stub.TagStub;

public class ScannerTest extends AppTestBase {

    @Test
    public void scannerStartsWithForegroundDispatchOrShowsCaptionWithoutNfc() {
        SensorActivity scanner = Phone.launch(null).get();
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.lbCaption).getVisibility());
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(scanner));
        // Foreground dispatch goes to the scanner itself, for NfcV tags only.
        assertEquals(scanner, nfc.getEnabledActivity());
        assertArrayEquals(new String[][]{{NfcV.class.getName()}}, nfc.getTechLists());

        Phone.setUp(false);
        scanner = Phone.launch(null).get();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.lbCaption).getVisibility());
    }

    @Test
    public void updateBarShowsOnlyANewerVersionAndTapOpensDownload() throws Exception {
        serve("version 2 9.9");
        AppConfig.appVersionCode = 0; // as in a new process
        // Phone-state permission is denied, and the bar must still appear.
        shadowOf(app().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        SensorActivity scanner = Phone.launch(null).get();
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.llytUpdate).getVisibility());
        assertEquals(string(R.string.newVersionFound, "9.9"), text(scanner.getWindow().getDecorView(), R.id.tvUpdate));

        scanner.findViewById(R.id.llytUpdate).performClick();
        Intent download = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(AppConfig.downloadUrl, download.getDataString());

        stopServer();
        // Version code 1 is not newer than the installed app, so the bar stays hidden.
        serve("version 1 1.0");
        scanner = Phone.launch(null).get();
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.llytUpdate).getVisibility());
    }

    @Test
    public void tagOpensResultWithItsDataUnlessBusyOrUnreadable() {
        ActivityController<SensorActivity> scanner = Phone.launch(null);
        // 56 blocks of 4 bytes give 224 memory bytes, exactly the bytes the fields below cover.
        ActivityController<ResultActivity> result = Phone.scan(scanner, TagStub.of(GENUINE.substring(0, 16 + 56 * 8)));
        // Memory byte ranges, end excluded, in the order the extra lists them after the UID; bytes
        // 4 to 19 appear twice.
        int[][] fields = {{0, 4}, {4, 20}, {4, 20}, {20, 36}, {36, 52}, {52, 72}, {72, 76}, {76, 80}, {80, 92}, {92, 94}, {94, 96}, {96, 224}};
        StringBuilder expected = new StringBuilder(GENUINE.substring(0, 16));
        for (int[] field : fields) {
            // Each field adds hex digits 16 + 2 * start up to 16 + 2 * end, so {92, 94} takes
            // digits 200 to 203.
            expected.append('#').append(GENUINE, 16 + 2 * field[0], 16 + 2 * field[1]);
        }
        assertEquals(expected.toString(), result.get().getIntent().getStringExtra("result"));

        // Going back puts the scanner in front again for the next scan.
        Phone.back(scanner, result);
        app().markBusy();
        // While the app is busy, a tag starts no result screen.
        assertNull(Phone.scan(scanner, TagStub.of(GENUINE)));
        app().markIdle();

        // 55 blocks give 220 bytes, four short of the 224 the fields need, so the read fails. The
        // screen still opens, with no extra and the unstable-check message.
        result = Phone.scan(scanner, TagStub.of(GENUINE.substring(0, 16 + 55 * 8)));
        assertNull(result.get().getIntent().getStringExtra("result"));
        assertEquals(string(R.string.stage1_content_unstable_check), content(result.get(), R.id.tcwStage1));
    }

    @Test
    public void backFinishesResultAndScannerDoesNotReadItsLaunchTagAgain() {
        ActivityController<SensorActivity> scanner = Phone.launch(TagStub.of(GENUINE));
        // Launched by a tag intent, the scanner has already started a result screen for it.
        ActivityController<ResultActivity> result = Phone.open(scanner);
        assertNotNull(result);
        Phone.back(scanner, result);
        assertTrue(result.get().isFinishing());
        // Coming back to the front does not read the launch intent's tag again.
        assertNull(Phone.open(scanner));
    }

    @Test
    public void diagnosticLogGetsStampedAppLinesUntilStopped() throws Exception {
        ActivityController<SensorActivity> scanner = Phone.launch(null);
        // The unique marker tells this run's log file from older ones left under target/sdcard.
        String marker = "before stop " + System.nanoTime();
        Log.i("ScannerTest", marker);
        File log = null;
        // Polls up to 100 × 50 ms = 5 s for a file containing the marker.
        for (int i = 0; i < 100 && log == null; i++) {
            Thread.sleep(50);
            for (File file : Phone.SDCARD.resolve("galviZaLog").toFile().listFiles((dir, name) -> name.startsWith("RDRJX"))) {
                log = Files.readString(file.toPath()).contains(marker) ? file : log;
            }
        }
        // Each line carries the process id in parentheses after level and tag; Phone.setUp makes
        // it this JVM's.
        String pid = "\\( " + ProcessHandle.current().pid() + "\\): ";
        assertTrue(Files.readString(log.toPath()).matches("(?s).*  I/SensorActivity" + pid + ".*"));
        for (String line : Files.readAllLines(log.toPath())) {
            // Every line starts in LogTimestamp.lineStamp's form, two spaces, then level and tag.
            assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  ./.*" + pid + ".*"));
        }

        // Stopping the scanner ends the capture; a second later no line logged after it is in the
        // file.
        scanner.pause().stop();
        Log.i("ScannerTest", "after stop");
        Log.i("ScannerTest", "after stop, 2");
        Thread.sleep(1000);
        assertFalse(Files.readString(log.toPath()).contains("after stop"));
    }
}
