/*
 * Screen for editing the alarm time and the seven weekday switches. onCreate loads the working
 * copies from the KEY_EDIT_* preferences into the TimePicker and the day_flag array. Each day
 * button toggles its flag and redraws its on or off image. Save writes the picker and the flags
 * back to the same KEY_EDIT_* keys, sets KEY_EDIT_FLAG and returns to AlarmConf. Back returns to
 * AlarmConf without writing anything. Nothing here schedules alarms, and AlarmNotify reads the
 * separate KEY_SAVE_* keys.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AlarmTime extends Activity implements View.OnClickListener{

	private final String TAG = "AlarmConf";

	/**
	 * Read from the ALARM_ID extra, with a default of 1, and passed back unchanged to AlarmConf on
	 * both save and back.
	 */
	private int alarm_id;

    private SharedPreferences mSp;
    /**
     * Indexes 0 to 6 match the KEY_EDIT_DAY_00 to 06 keys and the ButtonDay00 to 06 views.
     */
    private boolean[] day_flag = {false,false,false,false,false,false,false};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_time);
		Log.d(TAG, "@@@@@ AlarmTime @@@@@");

		// This value must survive the round trip, because both exits send it back to AlarmConf.
		alarm_id = getIntent().getIntExtra("ALARM_ID", 1);

		new Header(AlarmTime.this, (ViewGroup) findViewById(R.id.Headers), R.string.title_alarm_time, 1);
		Footer.getInstance(AlarmTime.this);

		// 音量キーでメディア音量を変更
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mSp = PreferenceManager.getDefaultSharedPreferences(AlarmTime.this);
		int alarm_time_hh = mSp.getInt("KEY_EDIT_ALARM_TIME_HH", 0);
		int alarm_time_mm = mSp.getInt("KEY_EDIT_ALARM_TIME_MM", 0);
		Log.d(TAG, "alarm_time_hh(" + alarm_time_hh + ")");
		Log.d(TAG, "alarm_time_mm(" + alarm_time_mm + ")");
		TimePicker timePicker = (TimePicker)findViewById(R.id.time_picker);
		timePicker.setCurrentHour(alarm_time_hh);
		timePicker.setCurrentMinute(alarm_time_mm);

		// dayOnOffView also attaches the click listener, so the day buttons respond only after
		// this loop has run.
		for(int i = 0;i < 7;i++){
			String key = "KEY_EDIT_DAY_" + String.format("%1$02d",  i);
			day_flag[i] = mSp.getBoolean(key, false);
			dayOnOffView(i);
		}

		ImageView btn_save = (ImageView) findViewById(R.id.ButtonSave);
		btn_save.setOnClickListener(this);
		ImageView btn_back = (ImageView) findViewById(R.id.ButtonBack);
		btn_back.setOnClickListener(this);

		FirebaseAnalytics fba = FirebaseAnalytics.getInstance(AlarmTime.this);
		Bundle bundle = new Bundle();
		bundle.putString("started_app_name", "AlarmTime");
		fba.logEvent("app_started", bundle);

	}

	@Override
	public void onClick(View v) {

		// Day buttons toggle the flag first and then redraw, so the image always shows the new
		// state. Only Save writes the preferences.
		switch(v.getId()){
		case R.id.ButtonSave:

			saveData();

			Intent saveIntent = new Intent();
			// AlarmConf is addressed by class name within this package, and SCENE_ID 1 is sent by
			// both Save and Back.
			saveIntent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
            saveIntent.putExtra("ALARM_ID", alarm_id);
            saveIntent.putExtra("SCENE_ID", 1);
            startActivity(saveIntent);
            finish();
			break;
		case R.id.ButtonBack:
			Intent backIntent = new Intent();
			backIntent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
            backIntent.putExtra("ALARM_ID", alarm_id);
            backIntent.putExtra("SCENE_ID", 1);
            startActivity(backIntent);
            finish();
			break;
		case R.id.ButtonDay00:
			Log.d(TAG, "R.id.ButtonDay00");
			daySwitch(0);
			dayOnOffView(0);
			break;
		case R.id.ButtonDay01:
			Log.d(TAG, "R.id.ButtonDay01");
			daySwitch(1);
			dayOnOffView(1);
			break;
		case R.id.ButtonDay02:
			Log.d(TAG, "R.id.ButtonDay02");
			daySwitch(2);
			dayOnOffView(2);
			break;
		case R.id.ButtonDay03:
			Log.d(TAG, "R.id.ButtonDay03");
			daySwitch(3);
			dayOnOffView(3);
			break;
		case R.id.ButtonDay04:
			Log.d(TAG, "R.id.ButtonDay04");
			daySwitch(4);
			dayOnOffView(4);
			break;
		case R.id.ButtonDay05:
			Log.d(TAG, "R.id.ButtonDay05");
			daySwitch(5);
			dayOnOffView(5);
			break;
		case R.id.ButtonDay06:
			Log.d(TAG, "R.id.ButtonDay06");
			daySwitch(6);
			dayOnOffView(6);
			break;

		}
	}

	/**
	 * Flips the in-memory flag only. The preference is written later by saveData.
	 */
	private void daySwitch(int i){
		if(day_flag[i]){
			day_flag[i] = false;
		}else{
			day_flag[i] = true;
		}
	}

	private void dayOnOffView(int i){

		// ボタンの取得
		int id = getResources().getIdentifier("ButtonDay" + String.format("%1$02d",  i), "id", getPackageName());
		ImageView button = (ImageView) findViewById(id);

		// 画像を変える
		int imageid;
		if(day_flag[i]){
			imageid = getResources().getIdentifier("button_day_" + String.format("%1$02d",  i) + "_on", "drawable", getPackageName());
		}else{
			imageid = getResources().getIdentifier("button_day_" + String.format("%1$02d",  i) + "_off", "drawable", getPackageName());
		}
		button.setImageResource(imageid);
		button.setOnClickListener(this);
	}

    // SaveData
	public void saveData(){
	    // 編集フラグ
	    mSp.edit().putBoolean("KEY_EDIT_FLAG", true).commit();

		TimePicker timePicker = (TimePicker)findViewById(R.id.time_picker);
		// getCurrentHour returns 0 to 23 whatever the picker's 12- or 24-hour display, which
		// matches the 0-based default read in onCreate.
		int hour    = timePicker.getCurrentHour();
		int min     = timePicker.getCurrentMinute();

		// Each day flag is committed in its own edit, so saving makes seven separate writes.
		for(int i = 0;i < 7;i++){
			// 曜日ごとの設定
			mSp.edit().putBoolean("KEY_EDIT_DAY_" + String.format("%1$02d",  i), day_flag[i]).commit();
		}

		mSp = PreferenceManager.getDefaultSharedPreferences(AlarmTime.this);
		// Hour and minute go to the same KEY_EDIT_* keys that onCreate reads, so reopening the
		// screen shows the saved time.
		mSp.edit().putInt("KEY_EDIT_ALARM_TIME_HH", hour).commit();
		mSp.edit().putInt("KEY_EDIT_ALARM_TIME_MM", min).commit();

	}
}
