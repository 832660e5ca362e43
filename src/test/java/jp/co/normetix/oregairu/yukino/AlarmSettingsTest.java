/*
 * Robolectric tests of the settings screens: AlarmConf reached from the home Board, plus
 * AlarmTime, VoiceSelect and SnoozeTime, which each return to AlarmConf. They check the KEY_EDIT_
 * draft that the sub-screens write, that Save copies it to KEY_SAVE_ keys and schedules one alarm
 * per chosen weekday, and the prompt on leaving unsaved changes. The static helpers next,
 * scheduled and sorted build expected and actual trigger times and are shared with AlarmRingTest.
 */
package jp.co.normetix.oregairu.yukino;

import static jp.co.normetix.oregairu.yukino.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 to 9: the settings screen, its sub-screens, saving and scheduling. */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {

	@Before
	public void start() {
		newProcess();
		// Help is marked seen so that opening TopView starts no HelpView, which would otherwise be
		// taken as the next started screen.
		prefs().edit().putBoolean("KEY_HELP_ONOFF", true).commit();
	}

	/** AlarmConf as the home screen's Board opens it. */
	private static Activity settings() {
		// The home screen is opened with SCENE_ID 1 before Board is tapped and the AlarmConf
		// intent it starts is built.
		return tapAndFollow(open("TopView", "SCENE_ID", 1), R.id.Board);
	}

	@Test
	public void togglesAndBackPromptWhenNotSaved() {
		Activity conf = settings();
		// A fresh draft starts with the alarm off, and Back with no changes goes straight home
		// with no dialog.
		assertEquals(R.drawable.button_off_off, picture(conf, R.id.ButtonAlarmOnOff));
		conf.findViewById(R.id.ButtonBack).performClick();
		assertEquals("TopView", screenName(started()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		conf = settings();
		// Each toggle writes the draft at once, as the KEY_EDIT_ checks below show.
		conf.findViewById(R.id.Button01).performClick();
		conf.findViewById(R.id.ButtonVibrationOnOff).performClick();
		assertEquals(R.drawable.button_on_off, picture(conf, R.id.ButtonAlarmOnOff));
		assertEquals(R.drawable.button_on_off, picture(conf, R.id.ButtonVibrationOnOff));
		assertTrue(prefs().getBoolean("KEY_EDIT_ALARM_ONOFF", false));
		assertTrue(prefs().getBoolean("KEY_EDIT_VIBRATION_ONOFF", false));

		conf.findViewById(R.id.ButtonBack).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("設定は保存されていません。\nよろしいですか？", shadowOf(prompt).getMessage().toString());
		// The negative answer keeps this screen open with nothing started; the positive one goes
		// home, finishes AlarmConf and leaves the saved switch off.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(started());
		conf.findViewById(R.id.ButtonBack).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("TopView", screenName(started()));
		assertTrue(conf.isFinishing());
		assertFalse(prefs().getBoolean("KEY_SAVE_ALARM_ONOFF", false));

		// The switches left on by that unsaved draft stay off after a visit to a sub-screen.
		conf = tapAndFollow(tapAndFollow(settings(), R.id.Button07), R.id.ButtonBack);
		assertEquals(R.drawable.button_off_off, picture(conf, R.id.ButtonAlarmOnOff));
		assertEquals(R.drawable.button_off_off, picture(conf, R.id.ButtonVibrationOnOff));
	}

	@Test
	public void timeAndDaysSavedInAlarmTimeComeBackInAlarmConf() {
		// A saved time of 06:30 on day 5 seeds the picker and the day buttons of AlarmTime.
		prefs().edit().putInt("KEY_SAVE_ALARM_TIME_HH", 6).putInt("KEY_SAVE_ALARM_TIME_MM", 30)
				.putBoolean("KEY_SAVE_DAY_05", true).commit();
		Activity time = tapAndFollow(settings(), R.id.Button02);
		TimePicker picker = (TimePicker) time.findViewById(R.id.time_picker);
		assertEquals(6, (int) picker.getCurrentHour());
		assertEquals(30, (int) picker.getCurrentMinute());
		assertEquals(R.drawable.button_day_05_on, picture(time, R.id.ButtonDay05));

		// Setting 07:45 and adding days 1 and 3 to day 5 gives three days, listed in weekday order
		// after Save.
		picker.setCurrentHour(7);
		picker.setCurrentMinute(45);
		time.findViewById(R.id.ButtonDay01).performClick();
		time.findViewById(R.id.ButtonDay03).performClick();
		assertEquals(R.drawable.button_day_01_on, picture(time, R.id.ButtonDay01));
		Activity conf = tapAndFollow(time, R.id.ButtonSave);
		// The time is zero-padded with a space on each side of the colon, and each day name ends
		// with a space.
		assertEquals("07 : 45", text(conf, R.id.TextAlarmTime));
		assertEquals("月 水 金 ", text(conf, R.id.TextAlarmDay));

		// A change of days alone keeps the time.
		time = tapAndFollow(conf, R.id.Button02);
		// Tapping day 5 again removes it, leaving days 1 and 3.
		time.findViewById(R.id.ButtonDay05).performClick();
		conf = tapAndFollow(time, R.id.ButtonSave);
		assertEquals("07 : 45", text(conf, R.id.TextAlarmTime));
		assertEquals("月 水 ", text(conf, R.id.TextAlarmDay));
	}

	@Test
	public void voicePickedInVoiceSelectComesBackInAlarmConf() throws Exception {
		// recordVoices must run before the preview so that the preview's load is captured.
		List<Integer> played = recordVoices();
		Activity select = tapAndFollow(settings(), R.id.Button04);
		TableLayout table = (TableLayout) select.findViewById(R.id.VoiceTable);
		// The row with view id 3 holds voice 3; its third child plays a preview, as the recorded 3
		// shows.
		ViewGroup row = (ViewGroup) table.findViewById(3);
		row.getChildAt(2).performClick();
		assertEquals(Collections.singletonList(3), played);

		// Tapping the row picks voice 3. After Save it fills the second voice slot, while the
		// first keeps voice 01 and the third stays hidden.
		row.performClick();
		Activity conf = tapAndFollow(select, R.id.ButtonSave);
		assertEquals("ボイス03", text(conf, R.id.TextVoice02));
		assertEquals(View.VISIBLE, conf.findViewById(R.id.TextVoice02).getVisibility());
		assertEquals("ボイス01", text(conf, R.id.TextVoice01));
		assertEquals(View.INVISIBLE, conf.findViewById(R.id.TextVoice03).getVisibility());
		// A VoiceSelect destroyed right after starting must have no timer posts left 3.2 s later.
		assertFalse(storeTimerPostsAfterDestroy(intent("VoiceSelect", "ALARM_ID", 1, "VOICE_ID", 1)));
	}

	@Test
	public void snoozePickedInSnoozeTimeComesBackInAlarmConf() {
		// With nothing stored, the first button (OFF) is checked.
		Activity snooze = tapAndFollow(settings(), R.id.Button07);
		RadioGroup choices = (RadioGroup) snooze.findViewById(R.id.SnoozeGroup);
		assertTrue(((RadioButton) choices.getChildAt(0)).isChecked());
		((RadioButton) choices.getChildAt(3)).setChecked(true);
		// The index maps to 5 * index minutes, so child 3 saves the 15-minute label.
		Activity conf = tapAndFollow(snooze, R.id.ButtonSave);
		assertEquals("１５分ごと", text(conf, R.id.TextSnooze));

		// Reopening preselects index 3 from the draft. Picking 6 and then Back keeps the 15-minute
		// label, because Back writes nothing.
		snooze = tapAndFollow(conf, R.id.Button07);
		choices = (RadioGroup) snooze.findViewById(R.id.SnoozeGroup);
		assertTrue(((RadioButton) choices.getChildAt(3)).isChecked());
		((RadioButton) choices.getChildAt(6)).setChecked(true);
		conf = tapAndFollow(snooze, R.id.ButtonBack);
		assertEquals("１５分ごと", text(conf, R.id.TextSnooze));
	}

	@Test
	public void saveWithAlarmOnSchedulesEachChosenWeekdayAndOffLeavesNone() {
		// Saved 07:45 on days 1 and 3 with the alarm off; one tap on Button01 turns it on in the
		// draft.
		prefs().edit().putInt("KEY_SAVE_ALARM_TIME_HH", 7).putInt("KEY_SAVE_ALARM_TIME_MM", 45)
				.putBoolean("KEY_SAVE_DAY_01", true).putBoolean("KEY_SAVE_DAY_03", true).commit();
		Activity conf = settings();
		conf.findViewById(R.id.Button01).performClick();
		conf.findViewById(R.id.ButtonSave).performClick();
		// Save returns home with SCENE_ID 1 and schedules two alarms, one for each chosen day.
		assertEquals(1, started().getIntExtra("SCENE_ID", 0));
		assertTrue(prefs().getBoolean("KEY_SAVE_ALARM_ONOFF", false));
		assertEquals(sorted(next(1, 7, 45), next(3, 7, 45)), scheduled());

		// Toast counts are reset so that the count below covers only the second save.
		ShadowToast.reset();
		conf = settings();
		// A second toggle turns the alarm off; saving then leaves no alarm scheduled and shows
		// exactly one toast.
		conf.findViewById(R.id.Button01).performClick();
		conf.findViewById(R.id.ButtonSave).performClick();
		assertEquals(Collections.emptyList(), scheduled());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("設定内容を保存しました。\nアラームは「OFF」です。", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveCopiesTheDraft() {
		// Only draft keys are set; opening AlarmConf directly and saving must copy each one to its
		// KEY_SAVE_ counterpart.
		prefs().edit().putInt("KEY_EDIT_ALARM_TIME_HH", 22).putInt("KEY_EDIT_ALARM_TIME_MM", 10)
				.putInt("KEY_EDIT_VOICE_INDEX_0", 4).putInt("KEY_EDIT_VOICE_INDEX_1", 9)
				.putInt("KEY_EDIT_VOICE_INDEX_2", 12).putInt("KEY_EDIT_SNOOZE_TIME", 2)
				.putInt("KEY_EDIT_VOLUME", 5).putBoolean("KEY_EDIT_DAY_06", true)
				.putBoolean("KEY_EDIT_VIBRATION_ONOFF", true).commit();
		Activity conf = open("AlarmConf", "ALARM_ID", 1, "SCENE_ID", 1);
		conf.findViewById(R.id.ButtonSave).performClick();
		assertEquals(22, prefs().getInt("KEY_SAVE_ALARM_TIME_HH", 0));
		assertEquals(10, prefs().getInt("KEY_SAVE_ALARM_TIME_MM", 0));
		assertEquals(4, prefs().getInt("KEY_SAVE_VOICE_INDEX_0", 0));
		assertEquals(9, prefs().getInt("KEY_SAVE_VOICE_INDEX_1", 0));
		assertEquals(12, prefs().getInt("KEY_SAVE_VOICE_INDEX_2", 0));
		assertEquals(2, prefs().getInt("KEY_SAVE_SNOOZE_TIME", 0));
		// Every expected value differs from its default, so a key left unwritten fails the check.
		assertEquals(5, prefs().getInt("KEY_SAVE_VOLUME", 8));
		assertTrue(prefs().getBoolean("KEY_SAVE_DAY_06", false));
		assertTrue(prefs().getBoolean("KEY_SAVE_VIBRATION_ONOFF", false));
		// The draft alarm switch was never set, so the saved one must be off; default true makes a
		// missing key fail.
		assertFalse(prefs().getBoolean("KEY_SAVE_ALARM_ONOFF", true));
	}

	@Test
	public void nextDateRule() {
		// A time one minute ago: on a Monday at 08:30, hh:mm is 08:29.
		Calendar passed = Calendar.getInstance();
		passed.add(Calendar.MINUTE, -1);
		int hh = passed.get(Calendar.HOUR_OF_DAY);
		int mm = passed.get(Calendar.MINUTE);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the app's 0 to 6; earlier
		// is yesterday, so today 0 gives (0 + 6) % 7 = 6.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		int earlier = (today + 6) % 7;
		prefs().edit().putInt("KEY_SAVE_ALARM_TIME_HH", hh).putInt("KEY_SAVE_ALARM_TIME_MM", mm)
				.putBoolean("KEY_SAVE_DAY_0" + today, true).putBoolean("KEY_SAVE_DAY_0" + earlier, true)
				.putBoolean("KEY_FLAG_SNOOZE", true).commit();
		// Both days are scheduled, today's a week ahead because its time has passed and
		// yesterday's six days ahead, and the snooze flag is cleared.
		new AlarmNotify(RuntimeEnvironment.getApplication(), false);
		assertEquals(sorted(next(today, hh, mm), next(earlier, hh, mm)), scheduled());
		assertFalse(prefs().getBoolean("KEY_FLAG_SNOOZE", true));

		// No day chosen: the next such time, tomorrow as it has passed today.
		prefs().edit().putBoolean("KEY_SAVE_DAY_0" + today, false).putBoolean("KEY_SAVE_DAY_0" + earlier, false).commit();
		new AlarmNotify(RuntimeEnvironment.getApplication(), false);
		assertEquals(sorted(next(-1, hh, mm)), scheduled());
	}

	/** The first time at hh:mm, on the given weekday (0 is Sunday; -1 any day), not in the past. */
	static long next(int weekday, int hh, int mm) {
		// Starts from today at hh:mm:00.000, so the result compares exactly with whole-minute
		// trigger times, and steps forward one day at a time.
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, hh);
		at.set(Calendar.MINUTE, mm);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// A time equal to now counts as not yet past; with weekday -1 only the past check applies,
		// so a time already passed today gives tomorrow.
		while ((weekday >= 0 && at.get(Calendar.DAY_OF_WEEK) - 1 != weekday) || at.getTimeInMillis() < System.currentTimeMillis()) {
			at.add(Calendar.DAY_OF_YEAR, 1);
		}
		return at.getTimeInMillis();
	}

	/**
	 * The trigger time of every alarm in the shadow AlarmManager, sorted so the order of
	 * scheduling does not matter.
	 */
	static List<Long> scheduled() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			times.add(alarm.triggerAtTime);
		}
		Collections.sort(times);
		return times;
	}

	/**
	 * Sorts expected times the same way, so the two lists compare with equals.
	 */
	static List<Long> sorted(Long... times) {
		List<Long> list = new ArrayList<Long>();
		Collections.addAll(list, times);
		Collections.sort(list);
		return list;
	}
}
