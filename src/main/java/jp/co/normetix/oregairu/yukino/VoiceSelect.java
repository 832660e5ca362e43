/*
 * Lets the user choose which voice line an alarm uses. onCreate reads the alarm and voice ids from
 * the intent and loads the saved choice from shared preferences. It then builds one table row per
 * voice text, with a bell marking the chosen row and a button that previews the sound. Row clicks
 * move voice_index and redraw every bell, while preview clicks swap the single MediaPlayer in
 * mVoice and mark the playing button, which onCompletion clears through previous_voice_id. Save
 * writes voice_index back, shifted by voice_top, and both save and back return to AlarmConf.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceSelect extends Activity implements MediaPlayer.OnCompletionListener {
	
	//-----------------------------------
	//　メンバ
	//-----------------------------------
	private final String TAG = "VoiceSelect";
	private SharedPreferences mSp;
	/**
	 * Voice texts left after the entries following index 0 are removed; row i of the table,
	 * bell[i] and voice_play[i] all refer to voice_row[i].
	 */
	private String[] voice_row;
	private VoiceSelect mActivity;
	private MediaPlayer mVoice = new MediaPlayer();
	private ImageView button_store;
	private Handler mHandler;
	private ImageView[] bell;
	private int bell_id;
	private ImageView[] voice_play;
	private int voice_play_id;
	private TableLayout mTable;
	private TableRow rows;
	private String key_voice_number;
	/**
	 * Index of the preview button last switched to the playing image; onCompletion and the next
	 * preview reset that button.
	 */
	private int previous_voice_id;
	private int alarm_id;
	private int voice_id;
	/**
	 * Selected row in table numbering, which is the stored preference value minus voice_top.
	 */
	private int voice_index;
	private Timer storeTimer;
	
	//-----------------------------------
	//	＠アクティビティ起動
	//-----------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_select);
		Log.d(TAG, "@@@@@ VoiceSelect @@@@@");
		mActivity = this;

		Intent intent = getIntent();
		// -1 marks a missing extra; if either is missing, the screen is not built and the user is
		// sent back to AlarmConf with the same extras.
		alarm_id = intent.getIntExtra("ALARM_ID", -1);
		voice_id = intent.getIntExtra("VOICE_ID", -1);
		if ((alarm_id == -1) || (voice_id == -1)) {
			intent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
			intent.putExtra("ALARM_ID", alarm_id);
			intent.putExtra("VOICE_ID", voice_id);
			startActivity(intent);
			finish();
			return;
		}
		new Header(this, (ViewGroup) findViewById(R.id.Headers), R.string.title_voice_select, voice_id);
		Footer.getInstance(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mSp = PreferenceManager.getDefaultSharedPreferences(this);
		// One stored choice per voice_id, e.g. voice_id 2 reads and writes KEY_EDIT_VOICE_INDEX_2.
		key_voice_number = "KEY_EDIT_VOICE_INDEX_" + voice_id;
		// Turns the stored number into a row index: with voice_top 3, a stored 5 selects row 2,
		// and a missing key gives -3, which lights no bell.
		voice_index = mSp.getInt(key_voice_number, 0) - getResources().getInteger(R.integer.voice_top);
		// Row 0 is never added to the table when voice_id is 0, so the selection moves to row 1
		// there.
		if((voice_id == 0)&&(voice_index <= 0)) {
			voice_index = 1;
		}
		
		ImageView title_image = (ImageView)findViewById(R.id.LabelVoiceSelect);
		// The title drawable number is one-based: voice_id 0 loads text_voice_1.
		int title_image_id = getResources().getIdentifier("text_voice_"+String.format("%d",voice_id + 1), "drawable", getPackageName());
		title_image.setImageResource(title_image_id);
		
		Typeface typeface = Typeface.createFromAsset(getAssets(), (String) getText(R.string.font_text));
		
		int text_type = 1;
		// With the add-voice purchase flag set, the store button is hidden and the fuller text
		// list (type 9) is requested instead of type 1.
		if (mSp.getBoolean("KEY_BUY_ADD_VOICE_01", false)) {
			text_type = 9;
			button_store = (ImageView) findViewById(R.id.ButtonStore);
			button_store.setVisibility(View.GONE);
		} else {
			button_store = (ImageView) findViewById(R.id.ButtonStore);
			button_store.setOnClickListener(new View.OnClickListener(){
				public void onClick (View v) {
					Log.d(TAG, "button_store is pressed");
					Intent intent = new Intent();
					intent.setClassName(getPackageName(), getPackageName() + ".VoiceStore");
					intent.putExtra("ALARM_ID", alarm_id);
					intent.putExtra("VOICE_ID", voice_id);
					intent.putExtra("SCENE_ID", 2);
					startActivity(intent);
					finish();
				}
			});
			final Animation tween = AnimationUtils.loadAnimation(getBaseContext(), R.anim.store);
			button_store.setVisibility(View.VISIBLE);
			button_store.startAnimation(tween);
			// TimerTask runs off the UI thread, so each restart of the animation is posted to a
			// Handler made here; it fires every 3000 ms after an initial 3000 ms wait.
			mHandler = new Handler();
			storeTimer = new Timer(false);
			storeTimer.schedule( new TimerTask() {
				public void run() {
					mHandler.post( new Runnable() {
						public void run() {
							button_store.startAnimation(tween);
						} 
					});
				}
			}  , 3000, 3000);
		}		
		
		String work = Util.getVoiceList(this, text_type);
		String work_array[] = work.split("/");
		
	    // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
	    // remove items.
	    List<String> list = new ArrayList<String>(Arrays.asList(work_array));
	    // Removing index 1 voice_top times keeps the first entry and drops the next voice_top,
	    // e.g. a/b/c/d/e with voice_top 2 leaves a/d/e, so row i stands for voice number i +
	    // voice_top.
	    for (int x = 0; x < getResources().getInteger(R.integer.voice_top); x++) {
	    	list.remove(1);
	    }
		
		voice_row = list.toArray(new String[list.size()]);
		Log.d(TAG,"voice_row.length:" + voice_row.length);
		bell = new ImageView[voice_row.length];
		voice_play = new ImageView[voice_row.length];
		LayoutInflater inflater  = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTable = (TableLayout) findViewById(R.id.VoiceTable);
		
		for (int i = 0; i < voice_row.length; i++) {
			rows = (TableRow)inflater.inflate(R.layout.voice_table_row, null);
			ImageView word_row_line = (ImageView)inflater.inflate(R.layout.voice_word_row_line, null);
			mTable.addView(word_row_line);

			bell[i] = (ImageView) rows.findViewById(R.id.Bell);
			if(i == voice_index) {
				bell_id = getResources().getIdentifier("button_on_off", "drawable", getPackageName());
			} else {
				bell_id = getResources().getIdentifier("button_off_off", "drawable", getPackageName());
			}
			bell[i].setImageResource(bell_id);
			
			TextView word = (TextView)rows.findViewById(R.id.VoiceWord);
			word.setText(voice_row[i]);
			word.setTypeface(typeface);
			// Rows past the base set are tinted, e.g. with voice_init 10 and voice_top 3, rows 8
			// onward.
			if (i > (getResources().getInteger(R.integer.voice_init) - getResources().getInteger(R.integer.voice_top))){
				word.setTextColor(ContextCompat.getColor(this, R.color.COLOR_ADD_VOICE));
			}
			previous_voice_id = 0;
			voice_play[i] = (ImageView)rows.findViewById(R.id.VoicePlay);
			voice_play_id = getResources().getIdentifier("button_voice_off", "drawable", getPackageName());
			voice_play[i].setImageResource(voice_play_id);
			// The view id holds the row index, so the shared listener reads which row was pressed
			// from v.getId().
			voice_play[i].setId(i);
			voice_play[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "voice_play.onClick (v.getId():" + v.getId() + ")");
					// Row 0 has no preview; id 0 is also ignored here.
					if(v.getId()>0){
						voice_play_id = getResources().getIdentifier("button_voice_off", "drawable", getPackageName());
						voice_play[previous_voice_id].setImageResource(voice_play_id);
						
						// Only one preview plays at a time: the old player is released before the
						// sound numbered row + voice_top is loaded into mVoice.
						mVoice.release();
						mVoice = Util.getStageVoice(getApplicationContext(), 0, (v.getId() + getResources().getInteger(R.integer.voice_top)));
						if (mVoice != null) {
							mVoice.setOnCompletionListener(mActivity);
							mVoice.start();
						}
							
						voice_play_id = getResources().getIdentifier("button_voice_on", "drawable", getPackageName());
						voice_play[v.getId()].setImageResource(voice_play_id);
						previous_voice_id = v.getId();
					}
				}
			});
			
			// For voice_id 0, row 0 is skipped entirely: it gets no click listener and is not
			// added, though its bell stays in the bell array.
			if (i == 0) {
				voice_play[i].setVisibility(View.INVISIBLE);
				if (voice_id == 0) {
					bell[i].setVisibility(View.INVISIBLE);
					continue;
				}
			}
			mTable.addView(rows);
			// This id becomes voice_index when the row is clicked.
			rows.setId(i);
			rows.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					voice_index = v.getId();
					// Redraws every bell so that exactly the clicked row shows the on image.
					for(int j = 0; j < voice_row.length; j++) {
						if(j == v.getId()) {
							bell_id = getResources().getIdentifier("button_on_off", "drawable", getPackageName());
						} else {
							bell_id = getResources().getIdentifier("button_off_off", "drawable", getPackageName());
						}
						bell[j].setImageResource(bell_id);
					}
				}
			});
		}
		
		ImageView btn_save = (ImageView) findViewById(R.id.ButtonSave);
		btn_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
				intent.putExtra("ALARM_ID", alarm_id);
				intent.putExtra("SCENE_ID", 2);
				// Sets KEY_EDIT_FLAG and stores voice_index with voice_top added back, reversing
				// the subtraction made on load.
				mSp.edit().putBoolean("KEY_EDIT_FLAG", true).commit();
				mSp.edit().putInt(key_voice_number, (voice_index + getResources().getInteger(R.integer.voice_top))).commit();
				startActivity(intent);
				finish();
			}
		});
		ImageView btn_back = (ImageView) findViewById(R.id.ButtonBack);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back leaves the stored choice unchanged, so a row picked on this screen is
				// dropped.
				Intent intent = new Intent();
				intent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
				intent.putExtra("ALARM_ID", alarm_id);
				intent.putExtra("SCENE_ID", 2);
				startActivity(intent);
				finish();
			}
		});
		
		//-----------------------------------
		// 起動ログ
		//-----------------------------------
		FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
		// Logs an app_started event tagged with this screen's name.
		Bundle bundle = new Bundle();
		bundle.putString("started_app_name", "VoiceSelect");
		fba.logEvent("app_started", bundle);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the store button timer and frees the preview player.
		if (storeTimer != null) storeTimer.cancel();
		if (mVoice != null) mVoice.release();
	}
	/**
	 * 最後まで再生されたときの処理
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG,"onCompletion (MediaPlayer:"+ mp + ")");
		// Resets the button recorded by previous_voice_id, which is the one set when playback
		// began unless a later preview replaced it.
		voice_play_id = getResources().getIdentifier("button_voice_off", "drawable", getPackageName());
		voice_play[previous_voice_id].setImageResource(voice_play_id);
	}
}
