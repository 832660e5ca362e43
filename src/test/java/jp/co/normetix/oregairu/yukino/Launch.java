/*
 * Prints the view tree of the screen that the launcher intent opens, for a person reading the test
 * output. print walks the tree depth first, indenting two spaces per level, and skips any view
 * that is not visible together with its children. Each line gives the class name, then the app id
 * name, text and drawable name when present.
 */
package jp.co.normetix.oregairu.yukino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=Launch` builds the manifest's launcher activity in Robolectric and
 * prints what its screen shows, the visible views with their ids, texts and pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the manifest, so the print follows whichever activity is declared
		// as the launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Screens.open(intent);
		// The footer clock fills in on its first one-second tick.
		Screens.idleFor(Duration.ofSeconds(1));
		System.out.println("== " + Screens.screenName(intent));
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Only ids in the app's 0x7f package are named; framework ids such as android.R.id.content
		// are left out.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Newlines are escaped so that each view stays on one output line.
			line.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			// A value of 0 means the drawable was not created from a resource, so no name is
			// printed.
			if (res > 0) {
				line.append(" [").append(view.getResources().getResourceEntryName(res)).append(']');
			}
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
