/*
 * Stand-in for GestureTransformableImageView, which no registry here serves: an ImageView that
 * follows a one-finger drag and a two-finger pinch zoom, the zoom held between setLimitScaleMin
 * and setLimitScaleMax. The constructor's second argument is kept for its callers; this stand-in
 * always allows both gestures.
 */
package jp.ogwork.gesturetransformableview.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureTransformableImageView extends ImageView {

	private float limitScaleMin = 0f;
	private float limitScaleMax = Float.MAX_VALUE;
	/** The last drag position on screen; NaN after the number of fingers changed. */
	private float lastX = Float.NaN;
	private float lastY = Float.NaN;
	private final ScaleGestureDetector scaleDetector;

	public GestureTransformableImageView(Context context, int gestures) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(limitScaleMin, Math.min(limitScaleMax, getScaleX() * detector.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	public void setLimitScaleMin(float min) {
		limitScaleMin = min;
	}

	public void setLimitScaleMax(float max) {
		limitScaleMax = max;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Screen coordinates, since the view itself moves under the finger.
			if (event.getPointerCount() == 1 && !Float.isNaN(lastX)) {
				setTranslationX(getTranslationX() + event.getRawX() - lastX);
				setTranslationY(getTranslationY() + event.getRawY() - lastY);
			}
			lastX = event.getPointerCount() == 1 ? event.getRawX() : Float.NaN;
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		default:
			lastX = Float.NaN;
			break;
		}
		return true;
	}
}
