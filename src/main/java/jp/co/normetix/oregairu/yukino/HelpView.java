/*
 * Shows the first-start help screen with the shared header and footer. Its close button stores
 * KEY_HELP_ONOFF as true, then starts TopView with SCENE_ID 1 and finishes itself.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * First-start help. Close marks the help as seen, so TopView opens it only once.
 */
public class HelpView extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_view);

		new Header(this, (ViewGroup) findViewById(R.id.Headers), R.string.title_help_view, 1);
		Footer.getInstance(this);

		findViewById(R.id.ButtonClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// commit() writes at once, so the flag is stored before the next screen starts and can
		// read it.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("KEY_HELP_ONOFF", true).commit();

		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName() + ".TopView");
		intent.putExtra("SCENE_ID", 1);
		startActivity(intent);
		finish();
	}
}
