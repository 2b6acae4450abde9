/*
 * Clears the shared busy flag when the product-lookup progress dialog is cancelled, whether by the
 * user or by ResultHandler, so SensorActivity accepts new tags again.
 */
package com.galviza.antifake.activity;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

    final ResultActivity resultActivity;

    CancelListener(final ResultActivity resultActivity) {
        this.resultActivity = resultActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ((MainApp)resultActivity.getApplicationContext()).markIdle();
    }

}
