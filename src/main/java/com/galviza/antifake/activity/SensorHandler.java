/*
 * Receives worker messages for SensorActivity on the main thread: what 139 carries TagReadTask's
 * read string and opens ResultActivity with request code 0; what 140 carries UpdateCheckTask's
 * version code and name.
 */
package com.galviza.antifake.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.LinearLayout;

import com.galviza.antifake.R;
import com.galviza.antifake.config.AppConfig;

class SensorHandler extends Handler{

    final SensorActivity sensorActivity;

    SensorHandler(final SensorActivity sensorActivity) {
        this.sensorActivity = sensorActivity;
    }

    @Override
    public void handleMessage(Message msg) {

        if(msg.what == 139) {

            Intent intent = new Intent(sensorActivity,ResultActivity.class);
            intent.putExtra("result", (String) msg.obj);
            sensorActivity.startActivityForResult(intent, 0);
        }
        else if(msg.what == 140){//versioncheck
            Object[] ret = (Object[])msg.obj;
            int versionCode = (int)ret[0];
            String versionName = (String)ret[1];
            // Needs a known local code: with local 5 and server 7 the banner shows; with local 0,
            // because AppConfig was not filled yet or failed, nothing shows.
            if (AppConfig.appVersionCode > 0 && versionCode > AppConfig.appVersionCode) {
                Log.i(sensorActivity.TAG,"发现更新的版本version: " + versionCode + " >" + AppConfig.appVersionCode);
                sensorActivity.updateLayout.setVisibility(LinearLayout.VISIBLE);
                String updateString = String.format(sensorActivity.getResources().getString(R.string.newVersionFound), versionName);
                sensorActivity.updateText.setText(updateString);
            }
        }
        super.handleMessage(msg);
    }

}
