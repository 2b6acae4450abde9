/*
 * Runs the stage-two server lookup off the main thread. It builds a GET URL from the tag's uid and
 * id in resultBundle plus AppConfig's device fields, and fetches JSON through
 * ResultActivity.requestJson. It then posts a what 0 message whose array holds whether result was
 * ok and, if so, product_url. Any failure goes to notifyNetworkError instead.
 */
package com.galviza.antifake.activity;

import android.os.Message;
import android.util.Log;

import com.galviza.antifake.config.AppConfig;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class ProductQueryTask implements Runnable {

    final ResultActivity resultActivity;

    ProductQueryTask(final ResultActivity resultActivity) {
        this.resultActivity = resultActivity;
    }

    //encodes a query parameter value, keeping null as the text "null"
    private static String encode(String value) throws UnsupportedEncodingException {
        // UTF-8 form encoding, so a space becomes + and # becomes %23.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @Override
    public void run() {
        try {
            String uid = resultActivity.resultBundle.getString("uidString");
            String th = resultActivity.resultBundle.getString("jxTagIDString");

            String doGetUrl =AppConfig.certProductUrl+"?uh=" + encode(uid) + "&th=" + encode(th);
            doGetUrl += "&pm=" + encode(AppConfig.phoneModel) + "&ov=" + encode(AppConfig.osVersion);
            doGetUrl += "&im=" + encode(AppConfig.imei) + "&av=" + encode(AppConfig.appVersionName);

            Log.i(resultActivity.TAG, "doget url:" + doGetUrl);
            // When requestJson returns null it has already posted a network error; the getString
            // below then throws, and the catch posts another, which ResultHandler handles the same
            // way.
            JSONObject json = resultActivity.requestJson(doGetUrl);

            String jsonResultString = json.getString("result");

            Message message = Message.obtain();
            Object[] result = new Object[4];

            //callback结果
            message.what = 0; //ok
            boolean valid = jsonResultString.equals("ok");
            result[0] = valid;

            // result[1] stays null when the reply is not ok; ResultHandler reads it only when
            // result[0] is true.
            if (valid) {
                String productUrl = json.getString("product_url");
                Log.i(resultActivity.TAG, "product_url:" + productUrl);
                result[1] = productUrl;
            }
            message.obj = result;
            resultActivity.handler.sendMessage(message);

        }catch (Exception e) {
            e.printStackTrace();
            resultActivity.notifyNetworkError();
        }
    }

}
