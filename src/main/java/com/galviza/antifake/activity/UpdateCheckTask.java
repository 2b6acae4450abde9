/*
 * Asks the server for the latest version on a worker thread and posts versionCode and versionName
 * with what 140 to SensorHandler.
 */
package com.galviza.antifake.activity;

import android.os.Message;
import android.util.Log;

import com.galviza.antifake.config.AppConfig;

import org.json.JSONObject;

class UpdateCheckTask implements Runnable {

    final SensorActivity sensorActivity;

    UpdateCheckTask(final SensorActivity sensorActivity) {
        this.sensorActivity = sensorActivity;
    }

    @Override
    public void  run() {
        try {
            String doGetUrl = AppConfig.latestVersionUrl;

            Log.i(sensorActivity.TAG,"update url:" + doGetUrl);
            JSONObject json = sensorActivity.fetchJson(doGetUrl);

            // A null reply from fetchJson or a missing key throws here; the catch only logs, so no
            // message is sent and no banner appears.
            Object[] result = new Object[]{json.getInt("versionCode"), json.getString("versionName")};
            Log.i(sensorActivity.TAG,"latest versionCode:" + json.getInt("versionCode") + " versionName:" + json.getString("versionName"));
            Message message = Message.obtain();
            message.obj = result;
            message.what = 140;
            sensorActivity.handler.sendMessage(message);

        } catch(Exception ee){
            Log.i(sensorActivity.TAG,"update error ",ee);
        }
    }

}
