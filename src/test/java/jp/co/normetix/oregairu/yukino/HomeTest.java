/*
 * Robolectric tests of the home screen TopView. They cover the saved alarm, day list, prompt and
 * snooze texts, the footer clock and date pictures, the first-start HelpView, the character's
 * voice, and the picture viewer opened from ButtonBody. Each test starts with a fresh Footer and
 * with help marked seen.
 */
package jp.co.normetix.oregairu.yukino;

import static jp.co.normetix.oregairu.yukino.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView;

/** Jobs 1 to 4: the home screen, first-start help, the character's voice and the viewer. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void helpSeen() {
		newProcess();
		prefs().edit().putBoolean("KEY_HELP_ONOFF", true).commit();
	}

	@Test
	public void homeShowsSavedAlarmPromptOrSnoozeWithFooterClock() {
		// Alarm on at 07:05 on days 1, 3 and 5.
		prefs().edit().putBoolean("KEY_SAVE_ALARM_ONOFF", true).putInt("KEY_SAVE_ALARM_TIME_HH", 7)
				.putInt("KEY_SAVE_ALARM_TIME_MM", 5).putBoolean("KEY_SAVE_DAY_01", true)
				.putBoolean("KEY_SAVE_DAY_03", true).putBoolean("KEY_SAVE_DAY_05", true).commit();
		Activity home = open("TopView");
		// The clock is read before the one-second tick and again after it, so either minute is
		// accepted if the minute turns in between.
		String before = clock();
		idleFor(Duration.ofSeconds(1));
		assertEquals("07:05", text(home, R.id.TextAlarmTime));
		assertEquals("月 水 金 ", text(home, R.id.TextAlarmDay));
		// The alarm time must not be drawn under the store button.
		Rect time = new Rect(), store = new Rect();
		home.findViewById(R.id.TextAlarmTime).getGlobalVisibleRect(time);
		home.findViewById(R.id.ButtonStore).getGlobalVisibleRect(store);
		assertFalse(time + " under " + store, Rect.intersects(time, store));
		assertEquals(View.GONE, home.findViewById(R.id.TextMessage).getVisibility());
		String shown = text(home, R.id.TextTime);
		assertTrue(shown, shown.equals(before) || shown.equals(clock()));
		Calendar now = Calendar.getInstance();
		// Pictures are matched by resource name: a year ending in 5 gives date_5, and DAY_OF_WEEK
		// 1 to 7 gives week_1 to week_7.
		assertEquals("date_" + now.get(Calendar.YEAR) % 10, pictureName(home, R.id.ImageY4));
		assertEquals("week_" + now.get(Calendar.DAY_OF_WEEK), pictureName(home, R.id.ImageWeek));

		// Adding days 0, 2, 4 and 6 selects all seven, which is shown as a single word instead of
		// a list.
		prefs().edit().putBoolean("KEY_SAVE_DAY_00", true).putBoolean("KEY_SAVE_DAY_02", true)
				.putBoolean("KEY_SAVE_DAY_04", true).putBoolean("KEY_SAVE_DAY_06", true).commit();
		assertEquals("毎日", text(open("TopView"), R.id.TextAlarmDay));

		prefs().edit().putBoolean("KEY_SAVE_ALARM_ONOFF", false).commit();
		// With the alarm off, TextMessage carries the prompt to set an alarm.
		assertEquals("アラームを\n設定して\nください", text(open("TopView"), R.id.TextMessage));

		// KEY_FLAG_SNOOZE shows the snooze label in TextSnooze.
		prefs().edit().putBoolean("KEY_FLAG_SNOOZE", true).putInt("KEY_SAVE_SNOOZE_TIME", 2).commit();
		assertEquals("スヌーズ中", text(open("TopView"), R.id.TextSnooze));
	}

	@Test
	public void firstStartShowsHelpOnceAndReturnsHome() throws Exception {
		prefs().edit().putBoolean("KEY_HELP_ONOFF", false).commit();
		open("TopView");
		Intent shown = null;
		// HelpView is not started at once, so the test polls started() every 100 ms for up to 50
		// tries, or 5 s.
		for (int wait = 0; wait < 50 && shown == null; wait++) {
			Thread.sleep(100);
			shown = started();
		}
		Activity help = open(shown);
		assertEquals("HelpView", help.getClass().getSimpleName());

		// Close returns home with SCENE_ID 1.
		help.findViewById(R.id.ButtonClose).performClick();
		Intent back = started();
		assertEquals("TopView", screenName(back));
		assertEquals(1, back.getIntExtra("SCENE_ID", 0));

		// With help now marked seen, 1.5 s followed by idle() must start nothing.
		open("TopView");
		Thread.sleep(1500);
		idle();
		assertNull(started());

		// Home destroyed within its first second opens no help and its store timer stops.
		prefs().edit().putBoolean("KEY_HELP_ONOFF", false).commit();
		// Help is set back to unseen, so only the early destroy can keep HelpView from starting.
		assertFalse(storeTimerPostsAfterDestroy(intent("TopView")));
		assertNull(started());
	}

	@Test
	public void tappingTheCharacterPlaysAVoice() throws Exception {
		// The tap loads exactly one voice, numbered within the 1 to 52 range that recordVoices
		// maps.
		List<Integer> played = recordVoices();
		Activity home = open("TopView", "SCENE_ID", 1);
		home.findViewById(R.id.Chara).performClick();
		assertEquals(1, played.size());
		assertTrue(played.get(0) >= 1 && played.get(0) <= 52);
	}

	@Test
	public void characterViewerDragsThePictureAndClosesToHome() throws Exception {
		// The viewer's root is the first child of the content view; its second child is the
		// picture and its third closes the viewer.
		Activity viewer = tapAndFollow(open("TopView", "SCENE_ID", 1), R.id.ButtonBody);
		ViewGroup layout = (ViewGroup) viewer.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) layout.getChildAt(0);
		GestureTransformableImageView picture = (GestureTransformableImageView) root.getChildAt(1);
		assertEquals(R.drawable.chara, shadowOf(picture.getDrawable()).getCreatedFromResId());

		// A drag from (100, 100) to (130, 80) moves the picture by (30, -20).
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 130, 80, 0));
		assertEquals(30f, picture.getTranslationX(), 0.01f);
		assertEquals(-20f, picture.getTranslationY(), 0.01f);

		root.getChildAt(2).performClick();
		assertEquals("TopView", screenName(started()));
		assertTrue(viewer.isFinishing());
		// The footer clock lets go of the finished home screen on its next tick.
		idleFor(Duration.ofSeconds(1));
		// The static field is read by reflection; null means no screen is still referenced.
		java.lang.reflect.Field held = Footer.class.getDeclaredField("activity");
		held.setAccessible(true);
		assertNull(held.get(null));
	}

	/**
	 * Two-digit 24-hour hour and minute, the form the footer shows.
	 */
	private static String clock() {
		Calendar now = Calendar.getInstance();
		return String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	private static String pictureName(Activity screen, int id) {
		return screen.getResources().getResourceEntryName(picture(screen, id));
	}
}
