/*
 * Reads the stored tag off the main thread and posts the resulting string, possibly null, with
 * what 139 so SensorHandler opens ResultActivity.
 */
package com.galviza.antifake.activity;

import android.os.Message;

import com.galviza.nfc.TagReader;

class TagReadTask implements Runnable  {

    final SensorActivity sensorActivity;

    TagReadTask(final SensorActivity sensorActivity) {
        this.sensorActivity = sensorActivity;
    }

    @Override
    public void run() {
        String result = TagReader.readTag(sensorActivity.tag);
        Message message = Message.obtain();
        message.obj = result;
        message.what = 139;
        sensorActivity.handler.sendMessage(message);
    }

}
