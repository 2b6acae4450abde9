/*
 * Handles on the UI thread the single stage-two reply that ProductQueryTask or notifyNetworkError
 * posts. It first cancels the progress dialog. what 0 with result[0] true shows the certified
 * state, expands the product area and loads result[1] into productWebView; what 0 with false shows
 * the illegal-tag state; any other what shows the network-error state. Every path ends by clearing
 * MainApp's busy flag so SensorActivity accepts tags again.
 */
package com.galviza.antifake.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.galviza.antifake.R;

class ResultHandler extends Handler {

    final ResultActivity resultActivity;

    ResultHandler(final ResultActivity resultActivity) {
        this.resultActivity = resultActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Null only if no dialog was ever shown; cancel also fires CancelListener.
        if (resultActivity.progressDialog != null) {
            resultActivity.progressDialog.cancel();
        }
        Object[] result = (Object[])msg.obj;
        if(msg.what == 0) {
            if ((boolean)result[0]) {
                resultActivity.stage2Widget.setCertIcon(resultActivity.getResources().getDrawable(R.drawable.ic_jxlogo));
                resultActivity.stage2Widget.setTitle(resultActivity.getResources().getString(R.string.stage2_title_cert_ok));
                resultActivity.stage2Widget.setContent(resultActivity.getResources().getString(R.string.stage2_content_cert_ok));

                resultActivity.toggleProductInfo(true);
                // Set by ProductQueryTask from product_url only when result[0] is true.
                String productUrl = (String) result[1];
                Log.i(resultActivity.TAG, "loadUrl:" + productUrl);
                resultActivity.productWebView.loadUrl(productUrl);
            } else {
                resultActivity.stage2Widget.setContentColor(resultActivity.getResources().getColor(android.R.color.holo_red_dark));
                resultActivity.stage2Widget.setCertIcon(resultActivity.getResources().getDrawable(R.drawable.ic_error_tip));
                resultActivity.stage2Widget.setTitle(resultActivity.getResources().getString(R.string.stage2_title_cert_failed));
                resultActivity.stage2Widget.setContent(resultActivity.getResources().getString(R.string.stage2_content_illegal_tag));
                resultActivity.jxInfoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // Reached for what -1; obj here is a one-slot array that is never read.
            resultActivity.jxInfoLayout.setVisibility(View.VISIBLE);
            resultActivity.stage2Widget.setTitle(resultActivity.getResources().getString(R.string.stage2_title_net_err));
            resultActivity.stage2Widget.setContent(resultActivity.getResources().getString(R.string.stage2_content_net_err));
            resultActivity.stage2Widget.setCertIcon(resultActivity.getResources().getDrawable(R.drawable.ic_question_tip));
        }
        ((MainApp)resultActivity.getApplicationContext()).markIdle();
        super.handleMessage(msg);
    }

}
