/*
 * Shows a full-screen character image over a background, which the user can pinch to zoom, with a
 * close button that returns to the top screen. The whole layout is built in code, not loaded from
 * XML. The zoom ceiling is chosen from the screen density, so denser screens may zoom further.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.ogwork.gesturetransformableview.view.GestureTransformableImageView;

public class CharaView extends Activity  {

    private final String TAG = "CharaView";

    private ImageView btn_close;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Log.d(TAG, "@@@@@ CharaView Start @@@@@");

        // Views are drawn in the order they are added: background first, then the character, then
        // the close button on top.
        RelativeLayout layout = new RelativeLayout(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        layout.setLayoutParams(layoutParams);

        //レイアウト適用
        setContentView(layout);

        //背景画像のセット
        ImageView img_bg = new ImageView(this);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        img_bg.setLayoutParams(lp1);
        img_bg.setImageResource(R.drawable.bg_body);
        img_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        layout.addView(img_bg);

        //キャラクター画像をレイアウトにセット
        GestureTransformableImageView gestureImageView = new GestureTransformableImageView(this, 5);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        gestureImageView.setImageResource(R.drawable.chara);
        layout.addView(gestureImageView);

        gestureImageView.setLayoutParams(lp2);

        //画面密度取得
        float scale = getResources().getDisplayMetrics().density;

        // Max zoom by density band: up to 1.0 gives 1.25, up to 1.332 gives 1.5, up to 1.5 gives
        // 1.75, up to 2.0 gives 2.0, and anything higher gives 2.5, so a density of 3.0 allows
        // 2.5.
        if(scale<=1.0) {
           gestureImageView.setLimitScaleMax(1.25f);
        }
        else if(1.0<scale && scale<=1.332) {
            gestureImageView.setLimitScaleMax(1.50f);
        }
        else if(1.332<scale && scale<=1.5) {
            gestureImageView.setLimitScaleMax(1.75f);
        }
        else if(1.5<scale && scale<=2.0) {
            gestureImageView.setLimitScaleMax(2.0f);
        }
        else {
            gestureImageView.setLimitScaleMax(2.5f);
        }

        // Zoom is bounded between 1.0 and the density-based maximum above.
        gestureImageView.setLimitScaleMin(1.0f);

        //閉じるボタン
        btn_close = new ImageView(this);
        btn_close.setImageResource(R.drawable.button_close_body_off);
        btn_close.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      // Swaps in the pressed image before leaving, as tap feedback.
                      btn_close.setImageResource(R.drawable.button_close_body_on);

                      //トップ画面へ遷移
                      Intent i = new Intent();
                      // Returns to TopView with CLEAR_TOP and SINGLE_TOP, passing ALARM_ID 1 and
                      // SCENE_ID 10, and then finishes this screen.
                      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      i.setClassName(getPackageName(), getPackageName() + ".TopView");
                      i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                      i.putExtra("ALARM_ID", 1);
                      i.putExtra("SCENE_ID", 10);
                      startActivity(i);
                      finish();
                  }
              }
        );

        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Margins are raw pixels, 30 from the top and right edges, not scaled by density.
        lp3.setMargins(0, 30, 30, 0);

        btn_close.setLayoutParams(lp3);

        layout.addView(btn_close);
        // Logs an app_started analytics event naming this screen.
        FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("started_app_name", "CharaView");
        fba.logEvent(
           "app_started", bundle);
    }


}
