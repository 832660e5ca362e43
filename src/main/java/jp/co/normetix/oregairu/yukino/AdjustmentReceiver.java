/*
 * Receives a broadcast, and only when the saved alarm on/off flag in the default shared
 * preferences is true, builds an AlarmNotify with false and calls alarmNotify().
 */
package jp.co.normetix.oregairu.yukino;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AdjustmentReceiver extends BroadcastReceiver{

    private SharedPreferences mSp;

	@Override
	public void onReceive( Context context, Intent intent ){
		Log.d( "TAG", "@@@@@ AdjustmentReceiver() START @@@@@" );

        mSp = PreferenceManager.getDefaultSharedPreferences( context );
        // A missing key reads as false, so nothing is scheduled until a value has been saved.
        boolean alarmFlag = mSp.getBoolean( "KEY_SAVE_ALARM_ONOFF", false );
        if( alarmFlag ){
            AlarmNotify ntf = new AlarmNotify( context, false );
            ntf.alarmNotify();
        }
	}
}
