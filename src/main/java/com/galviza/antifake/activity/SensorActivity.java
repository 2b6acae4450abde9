/*
 * Main scanning screen. While in the foreground it claims NFC discovery for NfcV tags. Each
 * discovered tag arrives in onNewIntent, which, unless MainApp reports busy, stores it in tag and
 * starts TagReadTask; SensorHandler then opens ResultActivity with the read string. On create it
 * also starts UpdateCheckTask, whose reply SensorHandler turns into an update banner, and fills
 * AppConfig. startUpdateCheck must create handler before any tag read, since both worker tasks
 * post to it.
 */
package com.galviza.antifake.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galviza.antifake.R;
import com.galviza.antifake.config.AppConfig;
import com.galviza.nfc.LogManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SensorActivity extends Activity {

	static final String TAG = SensorActivity.class.getSimpleName();

	Handler handler;
    TextView updateText;
	LinearLayout updateLayout;
	//NFC配置相关
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFilters;
	private String[][] techLists;
	/**
	 * Written on the UI thread in onNewIntent and read by TagReadTask on its worker thread.
	 */
	Tag tag;
	/**
	 * Set when ResultActivity returns, so the next onResume does not replay the old tag intent
	 * that getIntent() still holds.
	 */
	private boolean returnedFromResult;
	/**
	 * Set true only in onCreate and false in onPause and onStop, so onResume replays the launch
	 * intent only on the first resume after creation.
	 */
	private boolean isActive ;

	private TextView captionLabel;

	//动画相关
	private ImageView pulseRing;
	private Animation ringAnimation;

	private ImageView pulseCircle;
	private Animation circleAnimation;

	//JSON
	final JSONObject fetchJson(String url) {

		// Blocking GET for UpdateCheckTask's thread; returns null on any non-200 status or on an
		// exception, which is swallowed here.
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
			}
		} catch (Exception ignore) {
		} finally {
			client.getConnectionManager().shutdown();
		}
		return json;
	}

	//animation control

	private void initViews() {
		pulseRing = (ImageView) findViewById(R.id.pulseRing);
		ringAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		pulseCircle = (ImageView) findViewById(R.id.pulseCircle);
		circleAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
	}

	private void clearAnimations() {
		if (pulseRing != null) {
			pulseRing.clearAnimation();
		}
		if (pulseCircle != null) {
			pulseCircle.clearAnimation();
		}
	}
	//animation_control_end

	//NFC Initial
	private void setupNfc() {
		// SINGLE_TOP makes NFC dispatch reach this running instance through onNewIntent instead of
		// stacking a new copy.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

		IntentFilter tech_detected = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
		try {
			tech_detected.addDataType("*/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new RuntimeException("fail", e);
		}
		intentFilters = new IntentFilter[]{tech_detected};

		// Only tags that offer NfcV are dispatched here.
		techLists = new String[][]{new String[]{NfcV.class.getName()}};

		// Null on devices without NFC; onResume then catches the failure and shows captionLabel.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	}
	//NFC_initial-END

	private void startUpdateCheck()
	{
		// Shared by UpdateCheckTask and TagReadTask replies; created here on the main thread
		// during onCreate.
		handler = new SensorHandler(this);
		try {
			Thread thread = new Thread(new UpdateCheckTask(this));
			thread.start();
		} catch(Exception ee){
			Log.i(TAG,"new update thread error ",ee);
		}
	}

	//NFC functional
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,"onResult");
		super.onActivityResult(requestCode, resultCode, data);
		// 0 is the request code SensorHandler uses to open ResultActivity.
		if (requestCode == 0) {
			returnedFromResult = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor);
		//NFC:initial NFC
		setupNfc();
        captionLabel = (TextView)findViewById(R.id.lbCaption);
		captionLabel.setVisibility(TextView.INVISIBLE);

        updateText = (TextView)findViewById(R.id.tvUpdate);
		updateLayout=(LinearLayout)findViewById(R.id.llytUpdate);
		updateLayout.setOnClickListener(new UpdateClickListener(this));
		updateLayout.setVisibility(TextView.INVISIBLE);
		//动画
		initViews();

		//更新
		startUpdateCheck();

		returnedFromResult = false;
		isActive = true;

		// Runs after the update thread starts, so a fast reply can still see appVersionCode 0, and
		// SensorHandler then shows no banner.
		AppConfig.initConfigValue(this);
		LogManager.getInstance(this).start("RDRJX");
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.i(TAG,"new intent");
		super.onNewIntent(intent);
		this.setIntent(intent);
		Log.i(TAG,"new intent after setIntent()");
		tag  = (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		if (tag != null) {
			// Tags arriving while a check is in progress are dropped, not queued.
			if(((MainApp)getApplicationContext()).isBusy())
			{
				Log.i(TAG,"上个请求暂时未处理完，忽略本次请求");
			}
			else
			{
				// The pulses stop during a read; onResume restarts them.
				clearAnimations();
				Log.i(TAG,"new Thread 111");
				try
				{
					Thread nfcThread = new Thread(new TagReadTask(this));
					nfcThread.start();

				}catch (Exception ee){
					Log.i(TAG,"new Thread error");
				}
				Log.i(TAG,"new Thread 222");
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Dispatch is held only while in the foreground; a null adapter throws here and is
			// only logged.
			nfcAdapter.disableForegroundDispatch(this);
		}catch(Exception ee)
		{
			Log.i(TAG,"onPause",ee);
		}
		this.isActive = false;
	}

    @Override
	public void onResume() {
		super.onResume();
		try {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists);
		    captionLabel.setVisibility(TextView.INVISIBLE);
		}catch(Exception ee)
		{
			captionLabel.setVisibility(TextView.VISIBLE);
			Log.i(TAG,"onResume",ee);
		}

		pulseRing.startAnimation(ringAnimation);
		pulseCircle.startAnimation(circleAnimation);
		LogManager.getInstance(this).start("RDRJX");

		// After ResultActivity returns, getIntent() still holds the tag intent that led to it, so
		// it is skipped once.
		if (returnedFromResult) {
			returnedFromResult = false;
		} else {
			if (isActive) {
				// When a tag started the activity, the launch intent is handled like a new one.
				if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
					Log.i(TAG,"discovered");
					onNewIntent(getIntent());
				} else {
					Log.i(TAG,"normal");
				}
			}
		}
	}

	@Override
	public void  onStop(){
		super.onStop();
		isActive = false;
		LogManager.getInstance(this).stop();
	}


}
