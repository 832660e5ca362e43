/*
 * Runs the alarm screen: it wakes the device over the lock screen, plays and repeats voice clips
 * at a stored volume with optional vibration, and handles snooze. onCreate reads preferences,
 * works out how many voices to rotate and how many plays in total, and schedules a snooze alarm at
 * once when snooze is on. onStart starts the first clip, and onCompletion chains each later one
 * through a 1.5-second delayed post. The stop button ends playback, restores the volume saved in
 * onCreate, cancels the pending snooze and offers to set it again. onDestroy drops pending posts
 * and frees the player.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Random;

/**
 * Registers itself as the completion listener of each player it creates, so every clip end reaches
 * onCompletion.
 */
public class AlarmView extends Activity implements MediaPlayer.OnCompletionListener {

    private final String TAG = "AlarmActivity";
    private AlarmManager alarmManager;
    /**
     * Holds this activity so the stop button's anonymous listener can pass it to the header.
     */
    private AlarmView   alarmViewActivity;
    private Header      header;
    private ImageView btn_setup2;
    /**
     * Built only in the stop handler, then cancelled there together with the sender.
     */
    private PendingIntent mAlarmCanceler;
    /**
     * The snooze alarm's PendingIntent from the latest alarmNotify call; the stop button cancels
     * it.
     */
    private PendingIntent mAlarmSender;
    private boolean vibration_onoff;
    private int count_day;
    /**
     * Snooze delay in minutes: the stored setting times 5, or 0 when snooze is off.
     */
    private int snooze_time;
    /**
     * Set by the stop button; once true, onCompletion still counts down but neither starts a clip
     * nor vibrates.
     */
    private boolean flag_stop;
    private AudioManager audioManager;
    /**
     * Music volume found in onCreate, written back on stop and on the back key.
     */
    private int volumeNow;
    private SharedPreferences mSp;

    private MediaPlayer mVoice = null;
    /**
     * Carries the delayed replays; onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    private int voice_id_01;
    private int voice_id_02;
    private int voice_id_03;
    /**
     * Number of voices rotated, from 1 to 3.
     */
    private int voiceCount = 1;
    /**
     * Plays left, counting the one in progress; onCompletion also uses its remainder to pick the
     * next voice.
     */
    private int maxPlayCount=10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_view);
        Log.d(TAG, "@@@@@ AlarmView :START @@@@@");

        alarmViewActivity = this;
        flag_stop = false;

        // Lets the screen appear over the lock screen, dismiss a non-secure keyguard, switch the
        // display on and keep it on while the alarm shows.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );

        //原音量保存
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Taken before onStart changes the volume, so stop and back can put it back.
        volumeNow = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // ヘッダー初期化
        header = new Header(
                this,
                (ViewGroup)findViewById(R.id.Headers),
                R.string.title_alarm_view,
                1);

        // フッター登録(初回のみ登録)
        Footer.getInstance(this);

        // 現在のアラームマスター設定取得
        mSp = PreferenceManager.getDefaultSharedPreferences(this);

        // オーダー音声の取得(限定時)
        voice_id_01 = mSp.getInt("KEY_SAVE_VOICE_INDEX_0", 0);
        voice_id_02 = mSp.getInt("KEY_SAVE_VOICE_INDEX_1", 0);
        voice_id_03 = mSp.getInt("KEY_SAVE_VOICE_INDEX_2", 0);

        Log.d(TAG,"======== voice_id_01:" +voice_id_01);
        Log.d(TAG,"======== voice_id_02:" +voice_id_02);
        Log.d(TAG,"======== voice_id_03:" +voice_id_03);

        // A stored first voice at or below voice_top is replaced by index 1; the second and third
        // keep their values and only count when above voice_top.
        if (voice_id_01 <= getResources().getInteger(R.integer.voice_top))
        {
            Log.d(TAG,"DEBUG A");

            //Alart初期音声変更項目
            voice_id_01 = 1;
        }
        // Each extra voice above voice_top adds 10 plays and one rotation slot. The third voice
        // counts only when the second does, so all three give voiceCount 3 and maxPlayCount 30.
        if (voice_id_02 >  getResources().getInteger(R.integer.voice_top))
        {
            Log.d(TAG,"DEBUG B");
            maxPlayCount = maxPlayCount + 10;
            voiceCount++;

            if (voice_id_03 >  getResources().getInteger(R.integer.voice_top))
            {
                Log.d(TAG,"DEBUG C");
                maxPlayCount = maxPlayCount + 10;
                voiceCount++;
            }
        }
        Log.d(TAG,"voiceCount:" +voiceCount);
        Log.d(TAG,"maxPlayCount:" +maxPlayCount);

        // スヌーズフラグの取得
        snooze_time = mSp.getInt("KEY_SAVE_SNOOZE_TIME", 0);
        // The setting is read twice: first with default 0 to test whether snooze is on, then
        // scaled by 5 into minutes. A stored 2 gives a 10-minute snooze that is scheduled right
        // away, with KEY_FLAG_SNOOZE set true.
        if (snooze_time > 0) {
            snooze_time = mSp.getInt("KEY_SAVE_SNOOZE_TIME", 1) * 5;
            alarmNotify(snooze_time);
            mSp.edit().putBoolean("KEY_FLAG_SNOOZE",true).commit();
        }
        else
        {
            // With snooze off the flag is cleared, and the stop handler later skips the cancel and
            // the dialog.
            mSp.edit().putBoolean("KEY_FLAG_SNOOZE",false).commit();
        }

        //バイブレーションフラグの取得
        vibration_onoff = mSp.getBoolean("KEY_SAVE_VIBRATION_ONOFF", false);

        //曜日設定有無の取得
        count_day = 0;
        // Counts the checked weekdays stored under KEY_SAVE_DAY_00 to KEY_SAVE_DAY_06.
        for (int i = 0; i < 7; i++) {
            if (mSp.getBoolean("KEY_SAVE_DAY_" + String.format("%1$02d",i),false)) {
                count_day++;
            }
        }
        Log.d(TAG,"count_day:" +count_day);

        //曜日が一つも選択されていないとアラームはOFFとする
        if (count_day==0) {
            // Both the edit copy and the saved copy are turned off, so both read off.
            mSp.edit().putBoolean("KEY_EDIT_ALARM_ONOFF",false).commit();
            mSp.edit().putBoolean("KEY_SAVE_ALARM_ONOFF",false).commit();
        }

        // イメージエリアの選択(ランダム)
        Random r = new Random();
        // nextInt gives 0 to alarm_illust - 1, so n runs from 1 to alarm_illust; n 3 loads the
        // drawable alarm_03.
        int n = (r.nextInt(getResources().getInteger(R.integer.alarm_illust)) + 1);

        Log.d(TAG,"n:" +n);
        //画像ラベルを取得
        int id = getResources().getIdentifier("ImageArea","id",this.getPackageName());
        ImageView alarm_image = (ImageView)findViewById(id);

        //画像ファイル名を取得
        int imageid = getResources().getIdentifier("alarm_" + String.format("%1$02d",n),"drawable",this.getPackageName());
        alarm_image.setImageResource(imageid);

        //セットアップボタンを準備（初期非表示）
        btn_setup2 = (ImageView)findViewById(R.id.ButtonSetup2);
        // Stays hidden and without a listener until the stop button is pressed.
        btn_setup2.setVisibility(View.INVISIBLE);

        //STOPボタン押下
        ImageView btn_stop = (ImageView)findViewById(R.id.ButtonStop);
        // Stopping ends the current clip, blocks any replay already posted through flag_stop,
        // restores the saved volume and swaps the stop button for the setup button.
        btn_stop.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // mVoice stays null when voice playback was off in onStart.
                        if(mVoice!=null) {
                            mVoice.stop();

                        }
                        // 再生ボイス停止フラグ成立
                        mSp.edit().putBoolean("KEY_VOICE_PLAY",false).commit();

                        // ステージ選択画面戻るボタン制御
                        header.topButtonView (alarmViewActivity);

                        // アラームストップフラグ成立
                        flag_stop = true;

                        //音量を戻す
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeNow,0);

                        //STOPボタンを非表示
                        ((ImageView)findViewById(R.id.ButtonStop)).setVisibility(View.INVISIBLE);

                        //セットアップボタンを表示
                        btn_setup2.setVisibility(View.VISIBLE);
                        // Opens AlarmConf with CLEAR_TOP and SINGLE_TOP and closes this screen.
                        btn_setup2.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent();
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
                                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        i.putExtra("ALARM_ID", 1);
                                        i.putExtra("SCENE_ID", 0);
                                        startActivity(i);
                                        finish();
                                    }
                                }
                        );

                        // alarmManager is only set inside alarmNotify, which onCreate calls
                        // whenever snooze_time is above zero, so it is ready here.
                        if (snooze_time > 0) {
                            Log.d(TAG,"showAlertDialog()");

                            //alarmNotifyキャンセル
                            mAlarmCanceler = cancelPendingIntent();
                            alarmManager.cancel(mAlarmSender);
                            alarmManager.cancel(mAlarmCanceler);

                            showAlertDialog("もう少し後で起こす？（" + snooze_time + "分後)",snooze_time);
                        }
                    }
                }
        );
        // Logs an app_started analytics event naming this screen.
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("started_app_name", "AlarmView");
        fba.logEvent(
           "app_started", bundle);
    }

    /**
     * Yes schedules a fresh snooze snooze_time minutes from now and sets KEY_FLAG_SNOOZE; no
     * clears the flag. Any exception while building or showing the dialog is caught and ignored,
     * and then no snooze is set.
     */
    private void showAlertDialog(String msg, int snooze_time) {
          // ダイアログ セット
        try{
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(msg);
            alert.setPositiveButton(getText(R.string.button_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "Snooze button YES!");
                    alarmNotify(snooze_time);
                    dialog.cancel();

                    mSp.edit().putBoolean("KEY_FLAG_SNOOZE",true).commit();
                }
            });
            alert.setNegativeButton(getText(R.string.button_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Snooze button NO!");
                        dialog.cancel();

                        mSp.edit().putBoolean("KEY_FLAG_SNOOZE",false).commit();
                    }
                });
            alert.show();
        }catch (Exception e){}

    }
    /**
     * Schedules a one-off RTC_WAKEUP alarm that starts MyAlarmService snooze_time minutes from
     * now, keeping the current seconds. Minutes past 59 carry into the hour, and hour 24 wraps to
     * 0 on the next day: at 23:58 with 5 minutes, 63 becomes hour 24 minute 3, then 00:03
     * tomorrow.
     */
    private void alarmNotify(int snooze_time) {

        Log.d(TAG,"AlarmView alarmNotify() START");
        // Kept in mAlarmSender so the stop button can cancel this alarm.
        mAlarmSender = getPendingIntent("");

        //処理を呼び出した時間
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        //セットする時間を取得する（時＋分）
        int alarm_hh = cal.get(Calendar.HOUR_OF_DAY);
        int alarm_mm = cal.get(Calendar.MINUTE);
        alarm_mm = alarm_mm + snooze_time;

        //繰り上がり
        if (alarm_mm >= 60)
        {
            alarm_hh = alarm_hh + 1;
            alarm_mm = alarm_mm % 60;}
        if (alarm_hh == 24) {alarm_hh = 0; cal.add(Calendar.DAY_OF_YEAR, 1); }

        //セット時間から設定する（がここが重要！！）
        //カレンダーに設定した時間を設定する
        cal.set(Calendar.HOUR_OF_DAY, alarm_hh);
        cal.set(Calendar.MINUTE, alarm_mm);

        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mAlarmSender);

        Log.v(TAG, cal.getTimeInMillis() + "ms");
        Log.v(TAG, "アラームセット完了 スヌーズ");
    }
    //インテントを作成
    private PendingIntent getPendingIntent(String tag) {
        Log.v(TAG,"tag:"+tag);
        // The service intent gets the given tag as its type; FLAG_UPDATE_CURRENT makes a matching
        // existing PendingIntent take the new extras.
        Intent intent = new Intent(this, MyAlarmService.class);
        intent.setType(tag);
        //Serviceを発行させたい場合にはこちらのgetService()を実行
        return PendingIntent.getService(this,
                PendingIntent.FLAG_ONE_SHOT, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
    //インテントをキャンセル
    private PendingIntent cancelPendingIntent() {
        Intent intent = new Intent(this, MyAlarmService.class );
        return PendingIntent.getService(this,
                -1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onStart() {
        super.onStart();

        // マスター音声をONにしている場合のみ再生
        boolean isVoiceOn = mSp.getBoolean("KEY_VOICE_PLAY", true);
        // Plays only while KEY_VOICE_PLAY is true, which is its default, and no player exists yet,
        // so coming back to the screen after a clip started does not start another. The first clip
        // is always voice_id_01.
        if (isVoiceOn && mVoice == null){
             mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_01);

             //音量設定
             setVolumeControlStream(AudioManager.STREAM_MUSIC);
             int vol_max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

             //Volume設定を取得
             int vol_rate = mSp.getInt("KEY_SAVE_VOLUME", 8);
             Log.d(TAG,"vol_rate:" +vol_rate);

             double vol_work = vol_rate * 0.1;
             Log.d(TAG,"vol_work:" +vol_work);

             // vol_rate is in tenths of the maximum and the product is truncated: a maximum of 15
             // with rate 8 gives 12, and with rate 3 gives 4 (4.5 cut down).
             int volume = (int)(vol_max * vol_work);

             Log.d(TAG,"volume:" +volume);

             audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume,0);

             // リスナーとして登録
             mVoice.setOnCompletionListener(this);
                // 再生
             mVoice.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Waits 1.5 s between plays. The wait is a delayed post back here with no player, so the
        // main thread, which delivers MediaPlayer callbacks, is not held up meanwhile.
        if (player != null) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    onCompletion(null);
                }
            }, 1500L);
            return;
        }

        Log.d(TAG,"voiceCount:" +voiceCount);

        // Each delayed pass uses up one play, so the total, counting the first clip from onStart,
        // equals the starting maxPlayCount of 10, 20 or 30. At zero nothing more plays.
        maxPlayCount=maxPlayCount-1;

        // 規定回数まで再生を繰り返す
        if(maxPlayCount>0){

            // リソースの開放
            mVoice.release();


            // With three voices the count falls from 29, so the remainders run 2, 1, 0 and the
            // clips after the first are voice 2, 3, 1, 2, 3 and so on.
            if (voiceCount == 3)
            {
                if ((maxPlayCount%3)==0) {
                   mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_01);
                }
                else if ((maxPlayCount%3)==2){
                   mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_02);
                }
                else if ((maxPlayCount%3)==1) {
                   mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_03);
                }
            }
            else if (voiceCount == 2)
            {
                // With two voices, 19 is odd, so voice 2 follows the first clip and then the two
                // alternate.
                if ((maxPlayCount%2)==0) {
                   mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_01);
                }
                else
                {
                   mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_02);
                }
            }
            else
            {
                mVoice = Util.getStageVoice(getApplicationContext(), 0, voice_id_01);
            }

            // After stop a new player is still created but not started, so the chain ends here.
            if(mVoice != null && !flag_stop){
                // リスナーとして登録
                mVoice.setOnCompletionListener(this);
                // 再生
                mVoice.start();
            }
            // Vibration comes with each replay, not with the first clip from onStart.
            if(vibration_onoff && !flag_stop){
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500L);
            }
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pending replays are cleared before the player is released, so a delayed onCompletion
        // cannot run against a released player.
        mHandler.removeCallbacksAndMessages(null);
        stopAndRelease();

        // 再生ボイス停止フラグ成立
        mSp.edit().putBoolean("KEY_VOICE_PLAY",false).commit();
    }
    /**
     * mVoice is left pointing at the released player.
     */
    public void stopAndRelease () {
        Log.e("TAG", "DEBUG 102");
        if (mVoice != null) {
            mVoice.stop();
            mVoice.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

  //戻るボタン処理
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only the key-down of back restores the volume; the event still goes on to the default
        // handling, which closes the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volumeNow,0);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
