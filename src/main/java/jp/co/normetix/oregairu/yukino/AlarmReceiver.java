/*
 * On an alarm broadcast, brings up AlarmView and records in the default shared preferences that
 * voice playback is due.
 */
package jp.co.normetix.oregairu.yukino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * アラーム受信処理
 */
public class AlarmReceiver extends BroadcastReceiver {
	private SharedPreferences mSp;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.w("TAG", "@@@@@ AAA : フォアグラウンド @@@@@@");

		Intent notification = new Intent(context, AlarmView.class);
		// NEW_TASK is required because a receiver's context is not an activity. CLEAR_TOP closes
		// any activities above an AlarmView that is already running.
		notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(notification);

		mSp = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the flag is stored before onReceive returns.
		mSp.edit().putBoolean("KEY_VOICE_PLAY", true).commit();
	}
}
