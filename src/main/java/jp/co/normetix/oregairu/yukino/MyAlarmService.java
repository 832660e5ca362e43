package jp.co.normetix.oregairu.yukino;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that every alarm's PendingIntent starts. It hands on to AlarmReceiver and stops.
 */
public class MyAlarmService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendBroadcast(new Intent(this, AlarmReceiver.class));
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
