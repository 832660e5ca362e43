/*
 * Edits one alarm's settings on a screen that works on two sets of preference keys: KEY_SAVE_*
 * holds the committed settings and KEY_EDIT_* holds a draft. With SCENE_ID 0 onCreate copies every
 * saved value into the draft; with any other SCENE_ID it reads the draft as it stands. Each button
 * that opens another settings screen finishes this activity, so only the draft keys carry edits
 * across that round trip. Save copies the draft into the saved keys, then schedules or cancels
 * through AlarmNotify and returns to TopView. Back asks for confirmation only if a control on this
 * screen was changed since onCreate.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AlarmConf extends Activity implements View.OnClickListener{

    private final String TAG = "AlarmConf";
    /**
     * Indexed directly by the stored snooze value, so it must be 0 to 6; index 0 is OFF and index
     * 3 is the 15-minute label.
     */
    private String[] snooze_row = {"　OFF  ","　５分ごと","１０分ごと","１５分ごと","２０分ごと","２５分ごと","３０分ごと"};
    /**
     * Entry i labels day key i ("_00" to "_06"), from Sunday at 0 to Saturday at 6.
     */
    private String[] days_row = {"日 ","月 ","火 ","水 ","木 ","金 ","土 "};
	private SharedPreferences mSp;
    /**
     * Passed unchanged as ALARM_ID to every screen this activity opens.
     */
    private int alarm_id;
	private int scene_id;
    /**
     * The two flags are in-memory copies of the on/off values; each toggle also writes them to the
     * matching KEY_EDIT_* key.
     */
    private boolean alarm_flag;
    private boolean vibration_flag;
    /**
     * Starts false on each onCreate, so only changes made on this screen (toggles, volume) turn on
     * the unsaved-changes prompt.
     */
    private boolean edit_flag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.alarm_conf );
		Log.d( TAG, "@@@@@ AlarmConf @@@@@" );

        // 画面を点灯したままにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Intentの値を取得
		Intent intent = getIntent();
		// ALARM_ID defaults to 1 and SCENE_ID to 0, so an intent without extras starts a fresh
		// session from the saved values.
		alarm_id = intent.getIntExtra( "ALARM_ID", 1 );
		scene_id = intent.getIntExtra( "SCENE_ID", 0 );

        // 画面の設定
        new Header( this, (ViewGroup) findViewById(R.id.Headers), R.string.title_alarm_conf, 1 );
        Footer.getInstance( this );

		// アラーム設定を取得(SharedPreferencesから)
		mSp = PreferenceManager.getDefaultSharedPreferences(this);
		int alarm_hh;
		int alarm_mm;
		int snooze_time;
		// A fresh session seeds the draft from the saved keys so later screens and Save work on a
		// copy; otherwise the draft is the source.
		if( scene_id == 0 ){
			alarm_hh = mSp.getInt("KEY_SAVE_ALARM_TIME_HH", 0);
			alarm_mm = mSp.getInt("KEY_SAVE_ALARM_TIME_MM", 0);
			snooze_time = mSp.getInt( "KEY_SAVE_SNOOZE_TIME", 0 );
			mSp.edit().putInt( "KEY_EDIT_ALARM_TIME_HH", alarm_hh ).commit();
			mSp.edit().putInt( "KEY_EDIT_ALARM_TIME_MM", alarm_mm ).commit();
			mSp.edit().putInt( "KEY_EDIT_SNOOZE_TIME", snooze_time ).commit();
		}else{
			alarm_hh = mSp.getInt("KEY_EDIT_ALARM_TIME_HH", 0);
			alarm_mm = mSp.getInt("KEY_EDIT_ALARM_TIME_MM", 0);
			snooze_time = mSp.getInt( "KEY_EDIT_SNOOZE_TIME", 0 );
		}

        boolean day_flag;
        String str_day = "";
        int day_count = 0;
        // Day keys use two digits, e.g. i = 3 gives "KEY_SAVE_DAY_03", which the saves in
        // alarmConfSave also use.
        for( int i = 0; i < 7; i++ ){
        	if( scene_id == 0 ){
	            day_flag = mSp.getBoolean("KEY_SAVE_DAY_" + String.format( "%1$02d", i ), false );
	            mSp.edit().putBoolean( "KEY_EDIT_DAY_" + String.format( "%1$02d", i ), day_flag ).commit();
        	}else{
        		day_flag = mSp.getBoolean("KEY_EDIT_DAY_" + String.format( "%1$02d", i ), false );
        	}
            if( day_flag ){
                str_day += days_row[i];
                day_count++;
            }
        }
        // No day selected shows the one-time label, all seven show the every-day label, otherwise
        // the labels are joined in order, e.g. Monday and Wednesday give "月 水 ".
        if( day_count == 0 ){
            str_day = "一回";
        }else if( day_count >= 7 ){
            str_day = "毎日";
        }

        int voice_index[] = new int[3];
        voice_index[0] = 0;
        voice_index[1] = 0;
        voice_index[2] = 0;
        // Used when the volume key is absent; alarmConfSave uses the same default of 8.
        int volume = 8;
    	if( scene_id == 0 ){
            for( int i = 0; i < 3; i++ ){
                String key_save = "KEY_SAVE_VOICE_INDEX_" + i;
                voice_index[i] = mSp.getInt( key_save, 0 );
                String key_edit = "KEY_EDIT_VOICE_INDEX_" + i;
                mSp.edit().putInt( key_edit, voice_index[i] ).commit();
            }
            volume = mSp.getInt("KEY_SAVE_VOLUME", volume);
            mSp.edit().putInt( "KEY_EDIT_VOLUME", volume ).commit();
    	}else{
            for( int i = 0; i < 3; i++ ){
                String key_edit = "KEY_EDIT_VOICE_INDEX_" + i;
                voice_index[i] = mSp.getInt( key_edit, 0 );
            }
            volume = mSp.getInt("KEY_EDIT_VOLUME", volume);
    	}

        // ボイス番号が範囲外のときの補正
        if( voice_index[0] <= getResources().getInteger(R.integer.voice_top) ){
            // An index at or below voice_top counts as unset, so the first voice is forced to the
            // first entry after voice_top.
            voice_index[0] = getResources().getInteger(R.integer.voice_top) + 1;
        }
        // An unset second voice also clears the third, so the third is shown only when the second
        // is set; 0 marks a slot as empty.
        if( voice_index[1] <= getResources().getInteger(R.integer.voice_top) ){
            voice_index[1] = 0;
            voice_index[2] = 0;
        }
        if( voice_index[2] <= getResources().getInteger(R.integer.voice_top) ){
            voice_index[2] = 0;
        }

        // Every button below is routed to onClick, which dispatches on the view id.
        ImageView btn_01 = (ImageView) findViewById( R.id.Button01 );
        ImageView btn_02 = (ImageView) findViewById( R.id.Button02 );
        ImageView btn_03 = (ImageView) findViewById( R.id.Button03 );
        ImageView btn_04 = (ImageView) findViewById( R.id.Button04 );
        ImageView btn_05 = (ImageView) findViewById( R.id.Button05 );
        ImageView btn_07 = (ImageView) findViewById( R.id.Button07 );
        ImageView btn_08 = (ImageView) findViewById( R.id.Button08 );
        ImageView btn_09 = (ImageView) findViewById( R.id.Button09 );
        ImageView btn_save = (ImageView) findViewById( R.id.ButtonSave );
        ImageView btn_back = (ImageView) findViewById( R.id.ButtonBack );
        btn_01.setOnClickListener( this );
        btn_02.setOnClickListener( this );
        btn_03.setOnClickListener( this );
        btn_04.setOnClickListener( this );
        btn_05.setOnClickListener( this );
        btn_07.setOnClickListener( this );
        btn_08.setOnClickListener( this );
        btn_09.setOnClickListener( this );
        btn_save.setOnClickListener( this );
        btn_back.setOnClickListener( this );

		// アラーム、バイブレーションON/OFF
    	if( scene_id == 0 ){
    		// As with the other values, scene 0 copies the saved flags into the draft before the
    		// images are drawn from them.
    		alarm_flag = mSp.getBoolean( "KEY_SAVE_ALARM_ONOFF", false );
    		vibration_flag = mSp.getBoolean( "KEY_SAVE_VIBRATION_ONOFF", false );
    		mSp.edit().putBoolean( "KEY_EDIT_ALARM_ONOFF", alarm_flag ).commit();
    		mSp.edit().putBoolean( "KEY_EDIT_VIBRATION_ONOFF", vibration_flag ).commit();
    	}else{
    		alarm_flag = mSp.getBoolean( "KEY_EDIT_ALARM_ONOFF", false );
    		vibration_flag = mSp.getBoolean( "KEY_EDIT_VIBRATION_ONOFF", false );
    	}
		alarmOnOffView();
		vibrationOnOffView();

        // 表示項目を設定
        TextView alarm_text_time = (TextView) findViewById( R.id.TextAlarmTime );
        // Hour and minute are zero-padded, e.g. 7 and 5 show "07 : 05".
        alarm_text_time.setText( String.format( "%1$02d", alarm_hh ) + " : " +  String.format( "%1$02d", alarm_mm ) );

        TextView alarm_text_day = (TextView) findViewById( R.id.TextAlarmDay );
        alarm_text_day.setText( str_day );

        TextView voice_text[] = new TextView[3];
        voice_text[0] = (TextView) findViewById( R.id.TextVoice01 );
        voice_text[1] = (TextView) findViewById( R.id.TextVoice02 );
        voice_text[2] = (TextView) findViewById( R.id.TextVoice03 );
        String data;
        // The purchase flag chooses which list Util.getVoiceList returns; the result is split on
        // "/" and each voice index selects an entry by position.
        if( mSp.getBoolean( "KEY_BUY_ADD_VOICE_01", false ) ){
            data = Util.getVoiceList( this, 9 );
        }else{
            data = Util.getVoiceList( this, 1 );
        }
        String row[] = data.split( "/" );
        for( int i = 0; i < 3; i++ ){
            voice_text[i].setText( row[voice_index[i]] );
            Log.w( TAG, "voice_index[" + i + "]" + voice_index[i] );
        }
        // An empty second or third slot still gets a text (entry 0) but is hidden, keeping the
        // layout in place.
        if( voice_index[1] == 0 ){
            voice_text[1].setVisibility( View.INVISIBLE );
        }
        if( voice_index[2] == 0 ){
            voice_text[2].setVisibility( View.INVISIBLE );
        }

        TextView snooze_text = (TextView) findViewById( R.id.TextSnooze );
        // The stored snooze value is the array index, e.g. 0 shows OFF.
        snooze_text.setText( snooze_row[snooze_time] );

        Typeface typefaceChara = Typeface.createFromAsset(getAssets(), (String) getText( R.string.font_text ));
        alarm_text_time.setTypeface( typefaceChara );
        alarm_text_day.setTypeface( typefaceChara );
        voice_text[0].setTypeface( typefaceChara );
        voice_text[1].setTypeface( typefaceChara );
        voice_text[2].setTypeface( typefaceChara );
        snooze_text.setTypeface( typefaceChara );

       	// Makes the hardware volume keys on this screen adjust the music stream.
       	setVolumeControlStream( AudioManager.STREAM_MUSIC );
        SeekBar volSeekBar = (SeekBar) findViewById( R.id.VolumeSeekBar );
        // The bar runs from 0 to 10; progress is set before the listener is attached, so the
        // initial value does not write the draft or mark the screen as edited.
        int volumeMax = 10;
        volSeekBar.setMax( volumeMax );
        volSeekBar.setProgress( volume );
        volSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ){
                // Every move writes the draft volume at once, so it survives a visit to another
                // screen, but it reaches KEY_SAVE_VOLUME only through Save.
                mSp.edit().putInt( "KEY_EDIT_VOLUME", progress ).commit();
                edit_flag = true;
            }
            @Override
            public void onStartTrackingTouch( SeekBar seekBar ){
            }
            @Override
            public void onStopTrackingTouch( SeekBar seekBar ){
            }
        });

        // バイブーションの有無
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ){
	        // hasVibrator needs Honeycomb or later; on older versions the vibration controls stay
	        // visible.
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				if( vibrator.hasVibrator() ){
					Log.d( TAG, "バイブレーション機能　搭載" );
				}else{
					Log.d( TAG, "バイブレーション機能　なし" );
					// Without a vibrator both the row button and the on/off image are hidden; the
					// image lookup is null-checked before use.
					btn_09.setVisibility( View.INVISIBLE );
                    ImageView vibrationOnOff = (ImageView) findViewById( R.id.ButtonVibrationOnOff );
                    if( vibrationOnOff != null ){
                        vibrationOnOff.setVisibility( View.INVISIBLE );
                    }
				}
			}
		}

        // Firebase Analytics
       	FirebaseAnalytics fba = FirebaseAnalytics.getInstance( this );
        // Records an app_started analytics event tagged with this screen's name.
        Bundle bundle = new Bundle();
        bundle.putString( "started_app_name", "AlarmConf" );
        fba.logEvent( "app_started", bundle );
	}

	@Override
	public void onClick( View view ){
        // One intent serves whichever case runs; cases that do not navigate leave it unused.
        Intent intent = new Intent();
		switch( view.getId() ){
			// The row button and the switch image both toggle the flag, store it in the draft and
			// redraw the image.
			case R.id.Button01://「アラーム　ON/OFF」
			case R.id.ButtonAlarmOnOff:
				edit_flag = true;
	            alarmSwitch();
	            alarmOnOffView();
	            break;

			case R.id.Button02://「アラーム　時刻」
                // Each navigation case passes alarm_id and finishes this activity, so its
                // in-memory edit_flag is lost and only the draft keys remain.
                intent.setClassName( getPackageName(), getPackageName() + ".AlarmTime" );
                intent.putExtra( "ALARM_ID", alarm_id );
                startActivity( intent );
				finish();
			    break;

			case R.id.Button03:// １番目のボイス選択
                intent.setClassName( getPackageName(), getPackageName() + ".VoiceSelect" );
                intent.putExtra( "ALARM_ID", alarm_id );
                // VOICE_ID tells the voice screen which slot (0, 1 or 2) to edit.
                intent.putExtra( "VOICE_ID", 0 );
                startActivity( intent );
				finish();
			    break;

			case R.id.Button04:// ２番目のボイス選択
                intent.setClassName( getPackageName(), getPackageName() + ".VoiceSelect" );
                intent.putExtra( "ALARM_ID", alarm_id );
                intent.putExtra( "VOICE_ID", 1 );
                startActivity( intent );
				finish();
			    break;

			case R.id.Button05:// ３番目のボイス選択
                intent.setClassName( getPackageName(), getPackageName() + ".VoiceSelect" );
                intent.putExtra( "ALARM_ID", alarm_id );
                intent.putExtra( "VOICE_ID", 2 );
                startActivity( intent );
				finish();
			    break;

			case R.id.Button07:// スヌーズ
                intent.setClassName( getPackageName(), getPackageName() + ".SnoozeTime" );
                intent.putExtra( "ALARM_ID", alarm_id );
                startActivity( intent );
				finish();
			    break;

			case R.id.Button09://「バイブレーション　ON/OFF」
			case R.id.ButtonVibrationOnOff:
				edit_flag = true;
	            vibrationSwitch();
	            vibrationOnOffView();
			    break;

			case R.id.ButtonSave:// セーブ
	            // The saved keys are updated before AlarmNotify is built; an enabled alarm is
	            // scheduled with true, a disabled one is cancelled with false and the OFF toast is
	            // shown.
	            alarmConfSave();
	            if( alarm_flag ){
	                // タイマーを設定する
	                AlarmNotify ntf = new AlarmNotify( this, true );
	                ntf.alarmNotify();
	            }else{
	                // タイマーを解除する
	                AlarmNotify ntf = new AlarmNotify( this, false );
	                ntf.alarmCancel();
	                Toast.makeText( this, String.format( "設定内容を保存しました。\nアラームは「OFF」です。" ), Toast.LENGTH_SHORT ).show();
	            }
	            intent.setClassName( getPackageName(), getPackageName() + ".TopView" );
	            intent.putExtra( "ALARM_ID", alarm_id );
	            // Returns to TopView with SCENE_ID 1 and finishes, so the draft is left in place
	            // but not reloaded here.
	            intent.putExtra( "SCENE_ID", 1 );
				startActivity( intent );
				finish();
			    break;

			case R.id.ButtonBack:// バック
            	// With unsaved on-screen changes the dialog decides; otherwise TopView opens
            	// directly and KEY_EDIT_FLAG is cleared before finishing.
            	if( edit_flag ){
                    showAlertDialog( "設定は保存されていません。\nよろしいですか？" );
            	}else{
		            intent.setClassName( getPackageName(), getPackageName() + ".TopView" );
		            intent.putExtra( "ALARM_ID", alarm_id );
		            intent.putExtra( "SCENE_ID", 1 );
					startActivity( intent );
		    		mSp.edit().putBoolean( "KEY_EDIT_FLAG", false ).commit();
					finish();
            	}
			    break;
		}
	}

    /**
     * Inverts the flag and mirrors it to the draft key right away so a reopened screen with a
     * non-zero SCENE_ID sees the same state.
     */
    private void alarmSwitch(){
        if( alarm_flag ){
            alarm_flag = false;
        }else{
            alarm_flag = true;
        }
        mSp.edit().putBoolean( "KEY_EDIT_ALARM_ONOFF", alarm_flag ).commit();
    }

    /**
     * Shows the on or off image for the alarm switch according to alarm_flag; called after each
     * toggle and once in onCreate.
     */
    private void alarmOnOffView(){
        if( alarm_flag ){
            ((ImageView) findViewById( R.id.ButtonAlarmOnOff )).setImageResource( R.drawable.button_on_off );
        }else{
            ((ImageView) findViewById( R.id.ButtonAlarmOnOff )).setImageResource( R.drawable.button_off_off );
        }
    }

    /**
     * Same pattern as alarmSwitch, for the vibration flag and its draft key.
     */
    private void vibrationSwitch(){
        if( vibration_flag ){
            vibration_flag = false;
        }else{
            vibration_flag = true;
        }
        mSp.edit().putBoolean( "KEY_EDIT_VIBRATION_ONOFF", vibration_flag ).commit();
    }

    /**
     * Shows the on or off image for the vibration switch according to vibration_flag.
     */
    private void vibrationOnOffView(){
        if( vibration_flag ){
            ((ImageView) findViewById( R.id.ButtonVibrationOnOff )).setImageResource( R.drawable.button_on_off );
        }else{
            ((ImageView) findViewById( R.id.ButtonVibrationOnOff )).setImageResource( R.drawable.button_off_off );
        }
    }

    /**
     * Yes clears KEY_EDIT_FLAG, opens TopView with ALARM_ID only and finishes; No just closes the
     * dialog and leaves the screen open.
     */
    private void showAlertDialog( String msg ){
        try{
            AlertDialog.Builder alert = new AlertDialog.Builder( this );
            alert.setMessage( msg );
            alert.setPositiveButton( getText( R.string.button_yes ), new DialogInterface.OnClickListener(){
                public void onClick( DialogInterface dialog, int which ){
		    		mSp.edit().putBoolean( "KEY_EDIT_FLAG", false ).commit();
                    Intent intent = new Intent();
                    intent.setClassName( getPackageName(), getPackageName() + ".TopView" );
                    intent.putExtra( "ALARM_ID", alarm_id );
                    startActivity( intent );
                    dialog.cancel();
                    finish();
                }
            });
            alert.setNegativeButton( getText( R.string.button_no ), new DialogInterface.OnClickListener(){
                public void onClick( DialogInterface dialog, int which ) {
                    dialog.cancel();
                }
            });
            // Any exception while building or showing the dialog is caught and ignored, leaving
            // the screen unchanged.
            alert.show();
        }catch( Exception e ) {
        }
    }

	/**
	 * Copies the draft into the saved keys, one commit per key; the two on/off values come from
	 * the fields, the rest from the KEY_EDIT_* keys.
	 */
	private void alarmConfSave(){
        Log.d( TAG, "alarmConfSave()" );
        mSp.edit().putBoolean( "KEY_SAVE_ALARM_ONOFF", alarm_flag ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_VIBRATION_ONOFF", vibration_flag ).commit();
        mSp.edit().putInt( "KEY_SAVE_ALARM_TIME_HH", mSp.getInt( "KEY_EDIT_ALARM_TIME_HH", 0 ) ).commit();
        mSp.edit().putInt( "KEY_SAVE_ALARM_TIME_MM", mSp.getInt( "KEY_EDIT_ALARM_TIME_MM", 0 ) ).commit();
        mSp.edit().putInt( "KEY_SAVE_VOICE_INDEX_0", mSp.getInt( "KEY_EDIT_VOICE_INDEX_0", 0 ) ).commit();
        mSp.edit().putInt( "KEY_SAVE_VOICE_INDEX_1", mSp.getInt( "KEY_EDIT_VOICE_INDEX_1", 0 ) ).commit();
        mSp.edit().putInt( "KEY_SAVE_VOICE_INDEX_2", mSp.getInt( "KEY_EDIT_VOICE_INDEX_2", 0 ) ).commit();
        mSp.edit().putInt( "KEY_SAVE_SNOOZE_TIME", mSp.getInt( "KEY_EDIT_SNOOZE_TIME", 0 ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_00", mSp.getBoolean( "KEY_EDIT_DAY_00", false ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_01", mSp.getBoolean( "KEY_EDIT_DAY_01", false ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_02", mSp.getBoolean( "KEY_EDIT_DAY_02", false ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_03", mSp.getBoolean( "KEY_EDIT_DAY_03", false ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_04", mSp.getBoolean( "KEY_EDIT_DAY_04", false ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_05", mSp.getBoolean( "KEY_EDIT_DAY_05", false ) ).commit();
        mSp.edit().putBoolean( "KEY_SAVE_DAY_06", mSp.getBoolean( "KEY_EDIT_DAY_06", false ) ).commit();
        // Falls back to 8 when the draft volume is absent, the same default onCreate uses.
        mSp.edit().putInt( "KEY_SAVE_VOLUME", mSp.getInt( "KEY_EDIT_VOLUME", 8 ) ).commit();
	}

}
