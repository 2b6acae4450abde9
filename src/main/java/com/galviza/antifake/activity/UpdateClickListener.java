/*
 * Opens AppConfig.downloadUrl with an ACTION_VIEW intent when the update banner on SensorActivity
 * is tapped, leaving the choice of app to the system.
 */
package com.galviza.antifake.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.galviza.antifake.config.AppConfig;

class UpdateClickListener implements View.OnClickListener {

    final SensorActivity sensorActivity;

    UpdateClickListener(final SensorActivity sensorActivity) {
        this.sensorActivity = sensorActivity;
    }

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse(AppConfig.downloadUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        sensorActivity.startActivity(intent);
    }

}
