/*
 * Schedules weekly alarms that start MyAlarmService, one for each weekday switched on in the
 * default shared preferences, at the saved hour and minute. When no day is switched on, it sets a
 * single alarm at the next occurrence of that time instead. The constructor runs alarmNotify at
 * once, and alarmNotify first calls alarmCancel, so the seven per-day alarms and the untagged
 * alarm are cleared before new ones are set. getPendingIntent tells the alarms apart only by the
 * intent type tag, so cancelling and setting must use the same tag for the same day.
 */
package jp.co.normetix.oregairu.yukino;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class AlarmNotify {
	private final String TAG = "AlarmNotify";

	private Context mContext;
	private PendingIntent mAlarmSender;
	private AlarmManager	alarmManager;
	/**
	 * When true, alarmNotify shows a confirmation toast after scheduling.
	 */
	private boolean mToastFlag;
	/**
	 * アラーム通知を設定
	 */
	public AlarmNotify(Context context, boolean flag){
		Log.d(TAG,"##### AlarmNotify() START #####");

		mContext		= context;
		mToastFlag		= flag;
		alarmNotify();
	}

	/**
	 * アラームを全てキャンセル
	 */
	public void alarmCancel(){
		Log.d(TAG,"alarmCancel()");
		// Tags "0" to "6" match the per-day tags used by alarmNotify, and the empty tag below
		// matches its no-day fallback.
		for(int i=0;i<7;i++){

	    	mAlarmSender = getPendingIntent(String.valueOf(i));
	    	alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	    	alarmManager.cancel(mAlarmSender);
		}
		mAlarmSender = getPendingIntent("");
    	alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    	alarmManager.cancel(mAlarmSender);
	}

	/**
	 * アラーム通知を設定
	 */
	@SuppressLint("NewApi")
	public void alarmNotify(){
		Log.d(TAG,"alarmNotify()");
		alarmCancel();

	    SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(mContext);
	    // The snooze flag is cleared every time the schedule is rebuilt.
	    mSp.edit().putBoolean("KEY_FLAG_SNOOZE", false).commit();

		// Calendar.DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so today runs from 0 (Sunday) to
		// 6 (Saturday), the same index as the KEY_SAVE_DAY_NN keys.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		int alarm_hh = mSp.getInt("KEY_SAVE_ALARM_TIME_HH", 0);
		int alarm_mm = mSp.getInt("KEY_SAVE_ALARM_TIME_MM", 0);

		int count_day = 0;
		for(int i = 0;i < 7;i++){
			// The keys are zero-padded, so day 3 reads KEY_SAVE_DAY_03.
			if(mSp.getBoolean("KEY_SAVE_DAY_" + String.format("%1$02d", i), false)){

				mAlarmSender = getPendingIntent(String.valueOf(i));

		        Calendar cal = Calendar.getInstance();
		        cal.setTimeInMillis(System.currentTimeMillis());
		        cal.set(Calendar.HOUR_OF_DAY, alarm_hh);
		        cal.set(Calendar.MINUTE, alarm_mm);
		        cal.set(Calendar.SECOND, 0);
		        cal.set(Calendar.MILLISECOND, 0);
		        // Moves the alarm to day i of this week or the next. With today=3 and i=1,
		        // 7-(3-1)=5 days are added, and with i=5, 5-3=2 days. On the same day, a time
		        // already past moves a full week ahead.
		        if(today == i){
					if(cal.getTimeInMillis() < System.currentTimeMillis()){
						cal.add(Calendar.DAY_OF_YEAR, 7);
					}
		        }else if(today > i){
					cal.add(Calendar.DAY_OF_YEAR, (7 - (today - i)));
		        }else if(today < i){
					cal.add(Calendar.DAY_OF_YEAR, (i - today));
		        }

		        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		        // From API 23 the exact call that is allowed while idle is used, so the alarm can
		        // still fire in Doze. Older versions use set.
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		        	alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mAlarmSender);
		        }else{
			        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mAlarmSender);
		        }
		        count_day++;
			}
		}

		// 曜日が1つも設定されていない場合は、次に来る設定時刻で有効化
		if(count_day == 0){

			mAlarmSender = getPendingIntent("");

	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(System.currentTimeMillis());
	        cal.set(Calendar.HOUR_OF_DAY, alarm_hh);
	        cal.set(Calendar.MINUTE, alarm_mm);
	        cal.set(Calendar.SECOND, 0);
	        cal.set(Calendar.MILLISECOND, 0);
			// A time already past today moves to tomorrow, so 07:00 checked at 08:00 fires at
			// 07:00 the next day.
			if(cal.getTimeInMillis() < System.currentTimeMillis()){
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}

	        alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        	alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mAlarmSender);
	        }else{
		        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mAlarmSender);
	        }
		}

		if(mToastFlag){
			Toast.makeText(mContext, String.format("設定内容を保存しました。\nアラームは「ON」です。"), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * PendingIntentを取得
	 */
	private PendingIntent getPendingIntent(String tag){
		// PendingIntentの生成
		Intent intent = new Intent(mContext, MyAlarmService.class);
		// The type is part of Intent.filterEquals, so each tag gets its own PendingIntent even
		// though every call passes the same request code.
		intent.setType(tag);
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent, which keeps one per tag so that the
		// cancel calls can find it.
		return PendingIntent.getService(
	                     mContext,
	                     PendingIntent.FLAG_ONE_SHOT,
	                     intent,
	                     PendingIntent.FLAG_UPDATE_CURRENT
	                 );
	}
}
