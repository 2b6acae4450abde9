package com.galviza.antifake.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.galviza.antifake.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import stub.Phone;
import stub.TagStub;

public class ResultTest extends AppTestBase {

    @Test
    public void offlineCheck() {
        ResultActivity result = scan(GENUINE).get();
        assertEquals(string(R.string.stage1_title_cert_ok), title(result, R.id.tcwStage1));
        assertEquals(string(R.string.result_desc_manufacturer_format, "嘉维蜂业有限公司") + "野生蜂蜜 500克", content(result, R.id.tcwStage1));

        // Two forgeries, both illegal offline: the genuine memory under another UID, and memory
        // byte 100 set to 0x41.
        for (String image : new String[]{"1122334455667788" + GENUINE.substring(16), genuineWith(100, "41")}) {
            result = scan(image).get();
            assertEquals(string(R.string.stage1_title_cert_failed), title(result, R.id.tcwStage1));
            assertEquals(string(R.string.stage1_content_illegal_tag), content(result, R.id.tcwStage1));
        }
        assertEquals(string(R.string.stage1_content_not_jxtag), content(scan(genuineWith(20, "4B")).get(), R.id.tcwStage1));
        // UID kept and all memory digits zeroed give the blank-tag title.
        result = scan(GENUINE.substring(0, 16) + GENUINE.substring(16).replaceAll(".", "0")).get();
        assertEquals(string(R.string.stage1_title_blank_tag), title(result, R.id.tcwStage1));
    }

    @Test
    public void onlineCheck() throws Exception {
        // The ISSUED line gets ok and the product URL, which the WebView is asked to load.
        serve(ISSUED);
        ResultActivity result = scan(GENUINE).get();
        assertEquals(string(R.string.stage2_title_cert_ok), title(result, R.id.tcwStage2));
        assertEquals("http://www.example.com/p/1", shadowOf((WebView) result.findViewById(R.id.wvProductUrl)).getLastLoadedUrl());
        assertFalse(app().isBusy());

        stopServer();
        // A server with no tag line answers unknown_tag.
        serve("version 1 1.0");
        assertEquals(string(R.string.stage2_content_illegal_tag), content(scan(GENUINE).get(), R.id.tcwStage2));

        // Nothing listens on PORT now, so the connection fails.
        stopServer();
        assertEquals(string(R.string.stage2_content_net_err), content(scan(GENUINE).get(), R.id.tcwStage2));
    }

    @Test
    public void cancellingTheWaitLeavesAppIdle() throws Exception {
        SensorActivity scanner = Phone.launch(TagStub.of(GENUINE)).get();
        // Bound but never accepting, so the app's request waits for a reply and the app stays
        // busy.
        try (ServerSocket silent = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
            // Built directly, not through Phone.open, whose settle would join the waiting thread
            // for up to 10 s.
            Robolectric.buildActivity(ResultActivity.class, shadowOf(scanner).getNextStartedActivity()).setup();
            assertTrue(app().isBusy());
            ShadowDialog.getLatestDialog().cancel();
            // Runs the cancel callbacks queued on the main looper before busy is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(app().isBusy());
        }
    }
}
