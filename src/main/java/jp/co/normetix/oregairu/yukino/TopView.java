/*
 * Home screen of the alarm app. onCreate reads the saved alarm, snooze and purchase settings from
 * the default SharedPreferences and renders them. On a first launch (scene 0) with the help flag
 * unset, it also schedules a jump to the help screen. If the voice pack is unbought, a repeating
 * timer replays the store button's animation through a main-thread Handler. onClick routes taps to
 * other screens or plays a random voice, and onDestroy stops the timers, the handler callbacks and
 * the player.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class TopView extends Activity implements View.OnClickListener {
	
	private final String TAG = "TopView";
	private SharedPreferences mSp;
	private Handler mHandler;
	/**
	 * Starts as an empty player, so the first release() in onClick always has a non-null object to
	 * free.
	 */
	private MediaPlayer mVoice = new MediaPlayer();
	private	ImageView	button_store;
	/**
	 * Both timers stay null unless their branch in onCreate schedules them, which is why onDestroy
	 * null-checks them.
	 */
	private Timer callTimer;
	private Timer storeTimer;
	/**
	 * Indexed 0..6 in the same order as the KEY_SAVE_DAY_00..KEY_SAVE_DAY_06 preference flags read
	 * in onCreate.
	 */
	private String days_row[] = {"日 ", "月 ", "火 ", "水 ", "木 ", "金 ", "土 ",};
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.top_view);
		Log.d(TAG, "@@@@@ TopView　Start @@@@@");
		String str = null;
		String str_day = "";
		int  count = 0;
		
		
		Intent intent = getIntent();
		// A missing extra gives 0, the same as an explicit first-launch scene, so the help-screen
		// check below runs.
		int scene_id = intent.getIntExtra("SCENE_ID", 0);
		Log.d(TAG, "scene_id:" +scene_id);

		new Header(this, (ViewGroup) findViewById(R.id.Headers), R.string.title_top_view, 1);
		Footer.getInstance(this);		
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);	
	    
		ImageView button_board = (ImageView)findViewById(R.id.Board);
		button_board.setOnClickListener(this);
		ImageView button_chara = (ImageView)findViewById(R.id.Chara);
		button_chara.setOnClickListener(this);
	    ImageView button_body = (ImageView)findViewById(R.id.ButtonBody);
		button_body.setOnClickListener(this);
		
	    mSp = PreferenceManager.getDefaultSharedPreferences(this);
        
	    Typeface typefaceAlpha = Typeface.createFromAsset(getAssets(), (String)getText(R.string.font_alpha));

		if (scene_id == 0) {
  	  
			final boolean flg = mSp.getBoolean("KEY_HELP_ONOFF", false);
			
			if(flg == false){
	
				// Fires once after 1000 ms on the timer's own thread, then opens HelpView with
				// scene 0 and closes this screen.
				callTimer = new Timer(false);		
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Intent intent = new Intent();

						intent.setClassName(getPackageName(), getPackageName()+ ".HelpView");
						intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
						intent.putExtra("SCENE_ID", 0);
						startActivity(intent);
						TopView.this.finish();

           }};
				callTimer.schedule(task, 1000);
			}
		}
 		
		StrokedTextView alarm_time = (StrokedTextView)findViewById(R.id.TextAlarmTime);
		StrokedTextView alarm_day  = (StrokedTextView)findViewById(R.id.TextAlarmDay);
		TextView alarm_message = (TextView) findViewById(R.id.TextMessage);
		TextView alarm_snooze = (TextView) findViewById(R.id.TextSnooze);

        boolean flag_snooze = mSp.getBoolean("KEY_FLAG_SNOOZE", false);
        int snooze_time = mSp.getInt("KEY_SAVE_SNOOZE_TIME", 0);
        
        // Snooze wins only when the flag is set and the stored time is positive; a flag with time
        // 0 falls through to the normal alarm display.
        if ((flag_snooze == true) && (snooze_time > 0)) {
			alarm_time.setText("     ");
			alarm_snooze.setText("スヌーズ中");
			
		}else{ // スヌーズ設定でなければ
			
			boolean alarm_onoff = mSp.getBoolean("KEY_SAVE_ALARM_ONOFF", false);	
			if (alarm_onoff == true){
				
				
				int hh = mSp.getInt("KEY_SAVE_ALARM_TIME_HH", 0);
				int mm = mSp.getInt("KEY_SAVE_ALARM_TIME_MM", 0);   
				
				// Builds the day label by appending each enabled day's entry; for example, flags
				// 01 and 03 give two entries with a trailing space and count 2.
				for(int i=0;i<7;i++){
					boolean day_chk = mSp.getBoolean("KEY_SAVE_DAY_" + String.format( "%1$02d", i), false);
					
					if (day_chk == true){
						str_day=str_day+days_row[i];
						count++;
					}
				}
				
		        // Zero-pads both fields, so hh=7 and mm=5 display as "07:05".
		        alarm_time.setText(String.format("%1$02d", hh) + ":" + String.format("%1$02d", mm));		        
		        alarm_time.setTypeface(typefaceAlpha);
		        alarm_day.setTypeface(typefaceAlpha);
				
		        // アラーム日選定表示を設定
				if(count == 0){	str = "一回";}		
				else if(count >= 7){ str = "毎日";}
				else{str = str_day;}

				// The label is the one-time text when no day is set, the every-day text when all 7
				// are set, and otherwise the concatenated day entries.
				alarm_day.setText(str);
				alarm_message.setVisibility(View.GONE);
			} else { 
				alarm_message.setText("アラームを\n設定して\nください");
		        alarm_message.setTypeface(typefaceAlpha);
			}
        }

        float scale = getResources().getDisplayMetrics().density;
        Log.w(TAG, "scale:"+ scale);
        int margin_offset_x = 0; 
        int margin_offset_y = 0;
        
        // Only densities in (1.332, 1.5] get an offset; for example, a density of 1.5 moves the
        // three labels 10 px left and 25 px up, and every other band adds 0.
        if (scale <= 1) {
        	margin_offset_x = 0;
        	margin_offset_y = 0;     
        } else if ((1 < scale) && (scale <= 1.332)) {
        	margin_offset_x = 0;
            margin_offset_y = 0;     
        } else if ((1.332 < scale) && (scale <= 1.5)) {
        	margin_offset_x = -10;
            margin_offset_y = -25;     
        } else if ((1.5 < scale) && (scale <= 2)) {
        	margin_offset_x = 0;
            margin_offset_y = 0;     
        } else {
        	margin_offset_x = 0;
            margin_offset_y = 0;     
        }
                
        // The offsets are added to the layout's existing margins, so they shift the labels
        // relative to their XML position.
        ViewGroup.MarginLayoutParams MlpDay = (ViewGroup.MarginLayoutParams) alarm_day.getLayoutParams();
        MlpDay.setMargins(MlpDay.leftMargin+margin_offset_x, MlpDay.topMargin+margin_offset_y, MlpDay.rightMargin, MlpDay.bottomMargin);
        alarm_day.setLayoutParams(MlpDay);
        
        ViewGroup.MarginLayoutParams MlpMessage = (ViewGroup.MarginLayoutParams) alarm_message.getLayoutParams();
        MlpMessage.setMargins(MlpMessage.leftMargin+margin_offset_x, MlpMessage.topMargin+margin_offset_y, MlpMessage.rightMargin, MlpMessage.bottomMargin);
        alarm_message.setLayoutParams(MlpMessage);
        
        ViewGroup.MarginLayoutParams MlpSnooze = (ViewGroup.MarginLayoutParams) alarm_snooze.getLayoutParams();
        MlpSnooze.setMargins(MlpSnooze.leftMargin+margin_offset_x, MlpSnooze.topMargin+margin_offset_y, MlpSnooze.rightMargin, MlpSnooze.bottomMargin);
        alarm_snooze.setLayoutParams(MlpSnooze);

		button_store = (ImageView) findViewById(R.id.ButtonStore);
		boolean is_buy = mSp.getBoolean("KEY_BUY_ADD_VOICE_01", false);

		if(is_buy == true){ //すでに購入済みの場合
		  	Log.d(TAG, "@@@@@ 購入済み @@@@@");
			button_store.setVisibility(View.INVISIBLE);
		}else{
			Log.d(TAG, "##### 未購入 #####");
			// The animation plays once immediately, and the timer below replays it every 3000 ms
			// after an initial 3000 ms delay.
			final Animation tween = AnimationUtils.loadAnimation(getBaseContext(), R.anim.store); 
			button_store.setVisibility(View.VISIBLE);
			button_store.setOnClickListener(this);
			button_store.startAnimation(tween);
							
			// The Handler is created on the thread running onCreate, so the timer thread posts the
			// animation restart to it instead of touching the view itself.
			this.mHandler = new Handler();
			storeTimer = new Timer(false);
			TimerTask taskStore = new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							button_store.startAnimation(tween);
						}
					});
				}
			};
			storeTimer.schedule(taskStore, 3000, 3000);
		}

		// ---FirebaseAnalytics---
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Logs an app_started event tagged with this screen's name on every onCreate.
		Bundle bundleAnalytics = new Bundle();
		bundleAnalytics.putString("started_app_name", "TopView");
		mFirebaseAnalytics.logEvent("app_started", bundleAnalytics);
		
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	    
	}
	
	/**
	 * Each navigation case starts its target activity and then finishes this one; the Chara case
	 * stays on this screen.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		switch (v.getId()) {

		case R.id.ButtonBody:
			intent = new Intent();
			intent.setClassName(getPackageName(), getPackageName() + ".CharaView");
			startActivity(intent);
			finish();
			break;
		
		case R.id.Chara:
		   	 Random rdm = new Random();	
		   	 // nextInt(52) yields 0..51, so voice_idx ranges over 1..52 and selects the matching
		   	 // numbered voice file.
		   	 int voice_idx = rdm.nextInt(52) + 1;
			 Log.e(TAG,"voice_idx:" +voice_idx);
		   	  
			 // Frees the previous player before replacing it, so repeated taps do not stack live
			 // players.
			 mVoice.release();
			 mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_idx);

			 if (mVoice != null){
			   mVoice.start();
			 }	
			 break;
			 
		case R.id.Board:
			Log.d(TAG, "ButtonBoard is Pushed !!!");

			intent = new Intent();
			
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing AlarmConf instance in
			// the task before it is shown.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");		
			intent.putExtra("ALARM_ID", 1);
			intent.putExtra("SCENE_ID", 0);
			startActivity(intent);
			finish();
			break;

		case R.id.ButtonStore:
			// Drops any queued animation restarts; the store timer itself keeps running until
			// onDestroy cancels it.
			if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
			
			intent = new Intent();
			intent.setClassName(getPackageName(), getPackageName() + ".VoiceStore");
			intent.putExtra("ALARM_ID", 1);
			intent.putExtra("VOICE_ID", 1);
			intent.putExtra("SCENE_ID", 1);
			startActivity(intent);
			finish();
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears posted animation runnables so none reach the button after the activity is
		// destroyed.
		if(mHandler != null) mHandler.removeCallbacksAndMessages(null);		
		// Stops the help and store timers and frees the voice player.
		if(callTimer != null) callTimer.cancel();
		if(storeTimer != null) storeTimer.cancel();
		if(mVoice != null) mVoice.release();
	}

}
