/*
 * Lets the user pick a snooze interval from a radio group, preselected from the draft value
 * KEY_EDIT_SNOOZE_TIME, which is a child position rather than a minute count. Save stores the
 * checked button's position in the draft and sets KEY_EDIT_FLAG. Both buttons reopen AlarmConf
 * with the same ALARM_ID and SCENE_ID 1, then finish this screen.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Snooze interval screen. The choices 0 to 6 are OFF and every 5 to 30 minutes, the values that
 * AlarmConf shows.
 */
public class SnoozeTime extends Activity implements View.OnClickListener {

	private int alarm_id;
	private SharedPreferences mSp;
	private RadioGroup snooze_group;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.snooze_time);

		// Defaults to 1 when the caller passes no ALARM_ID; the value is only handed back to
		// AlarmConf.
		alarm_id = getIntent().getIntExtra("ALARM_ID", 1);

		new Header(this, (ViewGroup) findViewById(R.id.Headers), R.string.title_snooze_time, 1);
		Footer.getInstance(this);

		mSp = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored value is used as a child position, so it must lie within the group's child
		// count; the default 0 checks the first button.
		snooze_group = (RadioGroup) findViewById(R.id.SnoozeGroup);
		((RadioButton) snooze_group.getChildAt(mSp.getInt("KEY_EDIT_SNOOZE_TIME", 0))).setChecked(true);

		findViewById(R.id.ButtonSave).setOnClickListener(this);
		findViewById(R.id.ButtonBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Save writes the choice to the draft; Back drops it. Both return to AlarmConf.
		if (v.getId() == R.id.ButtonSave) {
			// Position of the checked button among the group's children, on the same scale the
			// preselection reads: the fourth button gives 3.
			int value = snooze_group.indexOfChild(snooze_group.findViewById(snooze_group.getCheckedRadioButtonId()));
			mSp.edit().putBoolean("KEY_EDIT_FLAG", true).putInt("KEY_EDIT_SNOOZE_TIME", value).commit();
		}
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), getPackageName() + ".AlarmConf");
		intent.putExtra("ALARM_ID", alarm_id);
		intent.putExtra("SCENE_ID", 1);
		startActivity(intent);
		finish();
	}
}
