package com.galviza.antifake.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;
import android.view.View;

import com.galviza.antifake.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void scannerStarts() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        SensorActivity scanner = Robolectric.setupActivity(SensorActivity.class);
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.lbCaption).getVisibility());
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(scanner));
        assertEquals(scanner, nfc.getEnabledActivity());
        assertArrayEquals(new String[][]{{NfcV.class.getName()}}, nfc.getTechLists());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        scanner = Robolectric.setupActivity(SensorActivity.class);
        assertEquals(View.VISIBLE, scanner.findViewById(R.id.lbCaption).getVisibility());
    }
}
