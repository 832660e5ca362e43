package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fills a screen's Headers container with the title and a top button that starts hidden.
 */
public class Header {

	public Header(final Activity activity, ViewGroup parent, int titleResId, int id) {
		View header = activity.getLayoutInflater().inflate(R.layout.header, parent, true);
		((TextView) header.findViewById(R.id.HeaderTitle)).setText(titleResId);

		// The top button returns to TopView with SCENE_ID 1 and finishes this screen.
		header.findViewById(R.id.ButtonTop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".TopView");
				intent.putExtra("SCENE_ID", 1);
				activity.startActivity(intent);
				activity.finish();
			}
		});
	}

	/**
	 * Shows the top button.
	 */
	public void topButtonView(Activity activity) {
		activity.findViewById(R.id.ButtonTop).setVisibility(View.VISIBLE);
	}
}
