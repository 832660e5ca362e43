package jp.co.normetix.oregairu.yukino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helpers: screens started as the app starts them, preferences, and the voices played. */
final class Screens {

	private Screens() {
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Footer is a process-wide singleton whose clock loop lives on the main looper, which each test
	 * starts afresh; dropping it lets the next screen start the loop again.
	 */
	static void newProcess() {
		try {
			java.lang.reflect.Field instance = Footer.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Builds the screen that an intent names, as the system would start it. */
	static Activity open(Intent intent) {
		try {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Activity open(String name, Object... extras) {
		return open(intent(name, extras));
	}

	static Intent intent(String name, Object... extras) {
		Intent intent = new Intent();
		intent.setClassName(RuntimeEnvironment.getApplication(), "jp.co.normetix.oregairu.yukino." + name);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		return intent;
	}

	/** Starts a screen and destroys it; true if its store timer still posts to it 3.2 s later. */
	static boolean storeTimerPostsAfterDestroy(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity destroyed = Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy().get();
		java.lang.reflect.Field handler = screen.getDeclaredField("mHandler");
		handler.setAccessible(true);
		Thread.sleep(3200);
		return ((Handler) handler.get(destroyed)).hasMessagesOrCallbacks();
	}

	/** The next screen that the app started, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String screenName(Intent intent) {
		return intent.getComponent().getShortClassName().replaceFirst(".*\\.", "");
	}

	/** Taps a view and returns the screen that the tap opened. */
	static Activity tapAndFollow(Activity from, int id) {
		from.findViewById(id).performClick();
		idle();
		return open(started());
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The drawable resource that an ImageView shows. */
	static int picture(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Records the number of each voice that a player loads, in order. Every voice lies at its own
	 * offset in the resource package, which names it.
	 */
	static List<Integer> recordVoices() throws IOException {
		final Map<Long, Integer> voiceAt = new HashMap<Long, Integer>();
		for (int n = 1; n <= 52; n++) {
			AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(String.format("yukino/voice_%03d.wav", n));
			voiceAt.put(fd.getStartOffset(), n);
			fd.close();
		}
		final List<Integer> played = new ArrayList<Integer>();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			played.add(voiceAt.get(offset));
			return "voice at " + offset;
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return played;
	}
}
