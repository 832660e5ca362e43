/*
 * Robolectric tests of the ringing side, each starting with a fresh Footer and voice recorder and
 * a saved alarm at 06:15 on weekday 2 with voice 5, volume 6 and snooze choice 2. They fire the
 * scheduled alarm through MyAlarmService and open AlarmView. They check the voices played, the
 * stream volume, the snooze dialog and the alarm it sets, re-arming after boot and clock
 * broadcasts, and one-off alarms switching off. The snooze is told apart from weekday alarms by
 * its empty intent type.
 */
package jp.co.normetix.oregairu.yukino;

import static jp.co.normetix.oregairu.yukino.AlarmSettingsTest.next;
import static jp.co.normetix.oregairu.yukino.AlarmSettingsTest.scheduled;
import static jp.co.normetix.oregairu.yukino.AlarmSettingsTest.sorted;
import static jp.co.normetix.oregairu.yukino.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 10 and 11: the alarm going off, snooze, and re-arming. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingTest {

	private static final long MINUTE = 60000L;
	private final Context app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/**
	 * Voice numbers in the order media players load them, filled by the transform that
	 * recordVoices installs.
	 */
	private List<Integer> played;

	@Before
	public void start() throws Exception {
		// Runs before recordVoices, so each test gets a new Footer and its own list of played
		// voices.
		newProcess();
		played = recordVoices();
		// These are saved KEY_SAVE_ settings, not the draft; snooze choice 2 is the 10-minute
		// interval that the dialog text below names.
		prefs().edit().putBoolean("KEY_SAVE_ALARM_ONOFF", true).putInt("KEY_SAVE_ALARM_TIME_HH", 6)
				.putInt("KEY_SAVE_ALARM_TIME_MM", 15).putBoolean("KEY_SAVE_DAY_02", true)
				.putInt("KEY_SAVE_VOICE_INDEX_0", 5).putInt("KEY_SAVE_VOLUME", 6)
				.putInt("KEY_SAVE_SNOOZE_TIME", 2).commit();
	}

	@Test
	public void scheduledAlarmRingsAndStopOffersSnooze() throws Exception {
		// A starting volume of 3 lets the test tell the ringing volume apart from the one put back
		// after Stop.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Constructing AlarmNotify is expected to place the saved alarm in the shadow
		// AlarmManager, where getNextScheduledAlarm finds it.
		new AlarmNotify(app, false);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The PendingIntent is followed by hand: its saved intent must start MyAlarmService, and
		// idle() then delivers that service's broadcast, after which AlarmView has been started.
		Intent service = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MyAlarmService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(MyAlarmService.class, service).create().startCommand(0, 1);
		idle();
		Intent ring = started();
		assertEquals("AlarmView", screenName(ring));
		assertTrue(prefs().getBoolean("KEY_VOICE_PLAY", false));

		// Opening AlarmView plays voice 5 and sets the music stream to max * 0.6 for volume 6;
		// with a maximum of 15 that is (int) 9.0, or 9.
		Activity view = open(ring);
		assertEquals(Collections.singletonList(5), played);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals((int) (max * 0.6), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(view.getResources().getResourceEntryName(picture(view, R.id.ImageArea)).matches("alarm_0[123]"));

		// After Stop the volume is back at 3, Stop hides, the setup and top buttons show, and no
		// snooze exists until the dialog is answered.
		view.findViewById(R.id.ButtonStop).performClick();
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.INVISIBLE, view.findViewById(R.id.ButtonStop).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ButtonSetup2).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.ButtonTop).getVisibility());
		assertEquals(null, snooze());

		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("もう少し後で起こす？（10分後)", shadowOf(ask).getMessage().toString());
		// now is read before the tap, and the 5000 ms tolerance covers the time until the snooze
		// is set.
		long now = System.currentTimeMillis();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Snooze choice 2 places the snooze 10 minutes, 600000 ms, after now.
		assertEquals(now + 10 * MINUTE, snooze(), 5000);
		assertTrue(prefs().getBoolean("KEY_FLAG_SNOOZE", false));

		view.findViewById(R.id.ButtonSetup2).performClick();
		assertEquals("AlarmConf", screenName(started()));
		view.findViewById(R.id.ButtonTop).performClick();
		assertEquals("TopView", screenName(started()));
	}

	@Test
	public void snoozeNoLeavesNone() {
		// Opened by name, which skips the scheduled path. KEY_FLAG_SNOOZE is read with default
		// true, so a missing key fails as well as a true one.
		Activity view = open("AlarmView");
		view.findViewById(R.id.ButtonStop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(null, snooze());
		assertFalse(prefs().getBoolean("KEY_FLAG_SNOOZE", true));
	}

	@Test
	public void bootAndClockChangesReArmTheSavedAlarm() {
		// Each broadcast is handled only on idle(); next(2, 6, 15) is the first 06:15 on weekday 2
		// that has not yet passed.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(sorted(next(2, 6, 15)), scheduled());

		// Cancelling first proves that the time-change broadcast schedules the alarm again rather
		// than leaving the earlier one in place.
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		idle();
		assertEquals(sorted(next(2, 6, 15)), scheduled());

		// With the alarm cancelled and saved as off, a timezone change must schedule nothing.
		new AlarmNotify(app, false).alarmCancel();
		prefs().edit().putBoolean("KEY_SAVE_ALARM_ONOFF", false).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		idle();
		assertEquals(Collections.emptyList(), scheduled());
	}

	@Test
	public void threeVoicesPlayInTurnWithVibration() throws Exception {
		// Voice slots 5, 7 and 9 with vibration on.
		prefs().edit().putInt("KEY_SAVE_VOICE_INDEX_1", 7).putInt("KEY_SAVE_VOICE_INDEX_2", 9)
				.putBoolean("KEY_SAVE_VIBRATION_ONOFF", true).commit();
		open("AlarmView");
		// The 1.5 s between clips is waited on the main looper, not inside the clip's end.
		idleFor(Duration.ofSeconds(1));
		// Each clip lasts the 1000 ms that recordVoices reports, so after one second only the
		// first has loaded.
		assertEquals(Collections.singletonList(5), played);
		// Each round waits the 1.5 s gap and then one clip; after three rounds the order has
		// wrapped back to slot 0, giving 5, 7, 9, 5.
		for (int i = 0; i < 3; i++) {
			idleFor(Duration.ofMillis(1500));
			idleFor(Duration.ofSeconds(1));
		}
		assertEquals(Arrays.asList(5, 7, 9, 5), played);
		// The last vibration requested on the shadow Vibrator lasted 500 ms.
		assertEquals(500L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void snoozeIsCarriedPastMidnight() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A zone in which it is now 23:45.
			long utc = System.currentTimeMillis() % (24 * 60 * MINUTE) / MINUTE;
			long offset = (23 * 60 + 45) - utc;
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
			// Snooze choice 6 is 30 minutes, so from 23:45 the snooze falls at 00:15 on the next
			// day, hour 0.
			prefs().edit().putInt("KEY_SAVE_SNOOZE_TIME", 6).commit();
			long now = System.currentTimeMillis();
			// Opening AlarmView alone is expected to set the snooze, with no Stop and no dialog.
			open("AlarmView");
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(snooze());
			assertEquals(now + 30 * MINUTE, at.getTimeInMillis(), 5000);
			assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
		} finally {
			// The default zone is process-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void oneOffAlarmSwitchesItselfOff() {
		// With no weekday saved the alarm is a one-off: ringing turns both the saved and the draft
		// switch off, while with weekday 2 the saved switch stays on.
		prefs().edit().putBoolean("KEY_SAVE_DAY_02", false).putBoolean("KEY_EDIT_ALARM_ONOFF", true).commit();
		open("AlarmView");
		assertFalse(prefs().getBoolean("KEY_SAVE_ALARM_ONOFF", true));
		assertFalse(prefs().getBoolean("KEY_EDIT_ALARM_ONOFF", true));

		prefs().edit().putBoolean("KEY_SAVE_DAY_02", true).putBoolean("KEY_SAVE_ALARM_ONOFF", true).commit();
		open("AlarmView");
		assertTrue(prefs().getBoolean("KEY_SAVE_ALARM_ONOFF", false));
	}

	/** The trigger time of the pending snooze, the alarm with no weekday tag, or null. */
	private Long snooze() {
		// The first alarm whose saved intent type equals the empty string is taken as the snooze;
		// a null type does not match.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if ("".equals(shadowOf(alarm.operation).getSavedIntent().getType())) {
				return alarm.triggerAtTime;
			}
		}
		return null;
	}
}
