/*
 * Application object holding one busy flag that both activities share; SensorActivity ignores new
 * tags while it is set.
 */
package com.galviza.antifake.activity;

import android.app.Application;

public class MainApp extends Application {
    /***
     * 本app相关处理共享处理状态变量
     */

    public boolean processing = false;

    public void markBusy(){
        processing = true;
    }

    public void markIdle(){
        processing = false;
    }

    public boolean isBusy(){
        return processing;
    }

}
