/*
 * Shows the two-stage check of one scanned tag. onCreate marks the app busy, maps the views and
 * resets them. showResult then parses the raw string from SensorActivity into resultBundle and
 * runs stage one locally: it tests for a blank id, checks the issuer prefix, compares the body
 * digest and recomputes a check code from uid and tag id. Each failure branch fills stage1Widget
 * and marks the app idle; only full success shows stage2Widget, opens the progress dialog and
 * starts ProductQueryTask, whose reply or error returns through handler to ResultHandler.
 */
package com.galviza.antifake.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.galviza.antifake.R;
import com.galviza.antifake.jxControl.TagCertWidget;
import com.galviza.nfc.HexUtils;
import com.galviza.nfc.TagReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ResultActivity extends Activity {

    static final String TAG = SensorActivity.class.getSimpleName();

    /**
     * Created in onCreate on the main thread, so messages posted from ProductQueryTask's worker
     * thread are handled on the UI thread by ResultHandler.
     */
    Handler handler;

    /**
     * Built lazily by showProgressDialog and reused; ResultHandler cancels it when any stage-two
     * reply arrives.
     */
    ProgressDialog progressDialog = null;

    /**
     * Filled by TagReader.parseDataString in showResult; ProductQueryTask reads uidString and
     * jxTagIDString from it on its own thread.
     */
    public Bundle resultBundle;


    //相关控件
    private ScrollView topContent;

    //任务1部分
    private TagCertWidget stage1Widget = null;
    /**
     * Made visible by every outcome except a fully successful check.
     */
    LinearLayout jxInfoLayout = null;

    //任务2部分
    TagCertWidget stage2Widget = null;
    private LinearLayout productInfoLayout = null;
    private LinearLayout asctServiceLayout = null;
    /**
     * Loaded by ResultHandler with the server's product_url.
     */
    WebView productWebView = null;

    /**
     * result is the string TagReader.readTag returned; null means the read gave nothing and leads
     * to the unstable-check message.
     */
    private void showResult(String result) {
        if (result != null) {
            Log.i(TAG, " result string: " + result);
            resultBundle= TagReader.parseDataString(result);
            String uidString=resultBundle.getString("uidString");
            String magicAndVersionString=resultBundle.getString("magicAndVersionString");
            String bodyMD5String=resultBundle.getString("bodyMD5String");
            String bodyRealMD5String=resultBundle.getString("bodyRealMD5String");
            String jxTagIDString=resultBundle.getString("jxTagIDString");
            String tagCheckCodeString=resultBundle.getString("tagCheckCodeString");
            String batchSerialNoString=resultBundle.getString("batchSerialNoString");
            String icTypeString=resultBundle.getString("icTypeString");
            String createOprString=resultBundle.getString("createOprString");
            String createDtTmString=resultBundle.getString("createDtTmString");
            short productIDShort=resultBundle.getShort("productIDShort");
            short customerIDShort=resultBundle.getShort("customerIDShort");
            String productNameString=resultBundle.getString("productNameString");
            String customerNameString=resultBundle.getString("customerNameString");


            Log.i(TAG, " jxTagIDString: " + jxTagIDString);
            Log.i(TAG, "tagCheckCodeString:" + tagCheckCodeString);

            //result字符串解析完毕
            //按协议判断rfid正误，开始任务1
            String manufacturer = "";
            String productName = "";

            // Computed before the blank-tag test, so jxTagIDString must hold at least eight
            // characters even for a blank tag, or substring throws
            // StringIndexOutOfBoundsException.
            String tagIdPrefix = HexUtils.decodeHexString(jxTagIDString.substring(0 , 8), "", "UTF-8");
            String tagCheckCodeWorkoutString = "";

            // Tested first: an id that HexUtils.isRepeatedChar reports as made of '0' counts as
            // blank, whatever its prefix.
            if (HexUtils.isRepeatedChar(jxTagIDString, '0')) {
                //blank tag
                jxInfoLayout.setVisibility(View.VISIBLE);
                stage1Widget.setCertIcon(getResources().getDrawable(R.drawable.ic_question_tip));
                stage1Widget.setTitle(getResources().getString(R.string.stage1_title_blank_tag));
                stage1Widget.setContent(getResources().getString(R.string.stage1_content_blank_tag));
                ((MainApp)getApplicationContext()).markIdle();
            } else {
                // indexOf rather than startsWith, so JX20 may sit anywhere in the decoded prefix.
                if (tagIdPrefix.indexOf("JX20") >= 0) {//jx prefix
                    // Check code: join uid and tag id with '#', reverse the whole string, then
                    // take the MD5 hex twice. With uid AB and tag id 12, AB#12 becomes 21#BA
                    // before hashing.
                    tagCheckCodeWorkoutString = HexUtils.md5Hex(HexUtils.md5Hex(new StringBuffer(uidString + "#" + jxTagIDString).reverse().toString()));
                    Log.i(TAG, "tagCheckCodeWorkoutString:" + tagCheckCodeWorkoutString);

                    // The stored body digest must match the computed one before the check code is
                    // even compared; both failures show the same illegal-tag text and end the
                    // flow.
                    if (!bodyMD5String.equals(bodyRealMD5String)) {
                        Log.i(TAG, "bodyMD5 illgal " + bodyMD5String + "!=" + bodyRealMD5String);
                        stage1Widget.setContentColor(getResources().getColor(android.R.color.holo_red_dark));
                        stage1Widget.setCertIcon(getResources().getDrawable(R.drawable.ic_error_tip));
                        stage1Widget.setTitle(getResources().getString(R.string.stage1_title_cert_failed));
                        stage1Widget.setContent(getResources().getString(R.string.stage1_content_illegal_tag));
                        jxInfoLayout.setVisibility(View.VISIBLE);
                        ((MainApp)getApplicationContext()).markIdle();
                    } else if (!tagCheckCodeString.equals(tagCheckCodeWorkoutString)) {
                        Log.i(TAG, "CheckCode illgal " + tagCheckCodeString + "!=" + tagCheckCodeWorkoutString);
                        stage1Widget.setContentColor(getResources().getColor(android.R.color.holo_red_dark));
                        stage1Widget.setCertIcon(getResources().getDrawable(R.drawable.ic_error_tip));
                        stage1Widget.setTitle(getResources().getString(R.string.stage1_title_cert_failed));
                        stage1Widget.setContent(getResources().getString(R.string.stage1_content_illegal_tag));
                        jxInfoLayout.setVisibility(View.VISIBLE);
                        ((MainApp)getApplicationContext()).markIdle();
                    } else {
                        Log.i(TAG, "tagCheckCodeWorkoutString:" + tagCheckCodeWorkoutString);

                        // Missing or empty names add nothing, so tagCertDetails can be one part
                        // alone or an empty string.
                        if (customerNameString != null && customerNameString.length() > 0) {
                            manufacturer = String.format(getResources().getString(R.string.result_desc_manufacturer_format), customerNameString);
                        }
                        if (productNameString != null && productNameString.length() > 0) {
                            productName = productNameString;
                        }

                        // The formatted manufacturer text and the product name are joined with no
                        // separator.
                        String tagCertDetails = manufacturer + productName;

                        stage1Widget.setCertIcon(getResources().getDrawable(R.drawable.ic_ok_tip));
                        stage1Widget.setTitle(getResources().getString(R.string.stage1_title_cert_ok));
                        stage1Widget.setContent(tagCertDetails);

                        //结束任务1，开始任务2

                        stage2Widget.setVisibility(View.VISIBLE);

                        // The dialog is shown before the thread starts, so ResultHandler finds it
                        // to cancel. No markIdle here: the app stays busy until ResultHandler or
                        // CancelListener clears it.
                        showProgressDialog();
                        new Thread(new ProductQueryTask(this)).start();
                    }
                } else {//not jx tag
                    stage1Widget.setContentColor(getResources().getColor(android.R.color.holo_red_dark));
                    stage1Widget.setCertIcon(getResources().getDrawable(R.drawable.ic_alert_tip));
                    stage1Widget.setTitle(getResources().getString(R.string.stage1_title_cert_failed));
                    stage1Widget.setContent(getResources().getString(R.string.stage1_content_not_jxtag));
                    jxInfoLayout.setVisibility(View.VISIBLE);
                    ((MainApp)getApplicationContext()).markIdle();
                }


            }
        } else {
            // Null read: stage one is shown as unstable and stage two is never started.
            jxInfoLayout.setVisibility(View.VISIBLE);
            stage1Widget.setTitle(getResources().getString(R.string.stage1_title_unstable_check));
            stage1Widget.setContent(getResources().getString(R.string.stage1_content_unstable_check));
            stage1Widget.setCertIcon(getResources().getDrawable(R.drawable.ic_question_tip));
            ((MainApp)getApplicationContext()).markIdle();
        }
    }

    /**
     * show true fixes the scroll view at 250dp high and places productInfoLayout below it with a
     * 250dp top margin and 20dp side margins; at density 2.0 marginPx is 500. show false gives the
     * scroll view the full parent height and hides the info block.
     */
    void toggleProductInfo(boolean show) {
        if (show) {
            int marginPx = dp2px(250);

            // The copy constructor takes the current width and height, so only the fields set
            // below change.
            RelativeLayout.LayoutParams lpTop = new RelativeLayout.LayoutParams(topContent.getLayoutParams());
            RelativeLayout.LayoutParams lpInfo = new RelativeLayout.LayoutParams(productInfoLayout.getLayoutParams());
            Log.i(TAG, "dip2px 200->"+marginPx);
            lpTop.height = marginPx;
            lpInfo.setMargins(dp2px(20), marginPx, dp2px(20), 0);

            topContent.setLayoutParams(lpTop);
            productInfoLayout.setLayoutParams(lpInfo);

            productInfoLayout.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams lpTop = new RelativeLayout.LayoutParams(topContent.getLayoutParams());
            lpTop.height = RelativeLayout.LayoutParams.FILL_PARENT;
            topContent.setLayoutParams(lpTop);

            productInfoLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Blocking GET used from ProductQueryTask's worker thread, with a new client per call. Any
     * status other than 200, or any exception, posts a network-error message and returns null, so
     * callers must expect null.
     */
    final JSONObject requestJson(String url) {
        JSONObject json = null;
        HttpResponse response = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(url);
            response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();

            if (status == 200) {
                HttpEntity re = response.getEntity();
                String result = EntityUtils.toString(re);
                json = new JSONObject(result);
            } else {
                notifyNetworkError();
            }
        } catch (Exception e) {
            notifyNetworkError();
        } finally {
            // Runs on every path so the per-call client's connections are released even after an
            // error.
            client.getConnectionManager().shutdown();
        }
        return json;
    }

    /**
     * Initial layout before showResult: only stage one visible, with stage two, tag info, product
     * info and the service block hidden.
     */
    private void resetResult() {
        stage1Widget.setVisibility(View.VISIBLE);
        stage2Widget.setVisibility(View.GONE);
        jxInfoLayout.setVisibility(View.GONE);
        toggleProductInfo(false);
        asctServiceLayout.setVisibility(View.GONE);
        // resultBundle must already exist; onCreate creates it just before calling this.
        resultBundle.clear();
    }

    /**
     * Callable from any thread. what -1 routes ResultHandler to its network-error branch; obj is a
     * one-slot array only so the handler's Object[] cast succeeds.
     */
    final void notifyNetworkError() {
        Message message = Message.obtain();
        message.obj = new Object[1];
        message.what = -1;
        handler.sendMessage(message);
    }

    private void setupHandler() {
        handler = new ResultHandler(this);
    }

    /**
     * Made once and reused. Because it is cancelable, a back press runs CancelListener and clears
     * the busy flag while the lookup thread keeps running; its reply is still handled later.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getResources().getString(R.string.wait_for_product_info));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new CancelListener(this));
        }
        progressDialog.show();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 20dp at density 2.625 is 52.5,
     * plus 0.5 truncates to 53.
     */
    public int dp2px(float valueDp) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (valueDp * scale + 0.5f);
    }

    //main section
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: markBusy comes first so SensorActivity drops further tags from now on;
        // handler must exist before showResult can start ProductQueryTask; views are mapped before
        // resetResult and showResult use them; resultBundle is created before resetResult clears
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);

        ((MainApp)getApplicationContext()).markBusy();

        Log.i(TAG, "after result activty onCreate:setContentView");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setupHandler();
        Log.i(TAG, "after result activty onCreate:setupHandler");
        //mapping views
        topContent = (ScrollView) findViewById(R.id.svTopContent);

        stage1Widget = (TagCertWidget) findViewById(R.id.tcwStage1);
        stage2Widget = (TagCertWidget) findViewById(R.id.tcwStage2);

        jxInfoLayout = (LinearLayout) findViewById(R.id.llytJxInfo);
        productInfoLayout = (LinearLayout) findViewById(R.id.llytProductInfo);

        productWebView = (WebView) findViewById(R.id.wvProductUrl);

        asctServiceLayout = (LinearLayout) findViewById(R.id.llytAsctService);

        resultBundle=new Bundle();
        resetResult();
        Log.i(TAG, "after result activty onCreate:resetResult");

        // SensorHandler put the read string under the result extra; it may be null.
        showResult(getIntent().getStringExtra("result"));
        Log.i(TAG, "after result activty onCreate:showResult");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-up arrow, just finishes; SensorActivity then sees
        // request code 0 in onActivityResult.
        finish();
        return true;
    }
}
