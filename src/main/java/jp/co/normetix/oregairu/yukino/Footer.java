/*
 * Keeps the clock and date in the footer of the current screen up to date once a second. All state
 * is static: a singleton instance, the activity to draw into, and an active flag that drives a
 * Handler message loop. getInstance starts the loop on first use and points it at each activity
 * that calls it. Each tick writes the time as HH:MM text in an asset font, and shows the date and
 * weekday as images looked up by name. The loop stops by itself once the current activity is
 * finishing.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

/**
 * フッター用のクラス
 */
public class Footer extends Application {

    /**
     * アプリケーションのインスタンス
     */
    private static Footer instance = null;

    /**
     * 呼び出し元アクティビティ
     */
    private static Activity activity;

    /**
     * タイマー処理駆動フラグ
     */
    private static Boolean isActive = false;

    /**
     * 1秒単位のタイマー
     */
    private static final long DELAY_MILLIS = 1000;

    /**
     * タイマーオブジェクト
     */
    private static Handler mTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message arriving after the loop has stopped does nothing and is not sent again.
            if (isActive) {
                updateTimer();
                // A finished screen gets this last update, then it is let go and the loop stops;
                // the next getInstance starts it again.
                if (activity.isFinishing()) {
                    isActive = false;
                    instance = null;
                    activity = null;
                } else {
                    // Each tick queues the next one, so ticks come about one second apart plus the
                    // time the update takes.
                    sendEmptyMessageDelayed(0, DELAY_MILLIS);
                }
            }
        }
    };

    /**
     * シングルトンのためprivateコンストラクタ
     */
    private Footer() {
    }

    /**
     * クラスのインスタンスを取得します。
     *
     * @return クラスのインスタンス
     */
    public static Footer getInstance(Context context) {
        // A call with no instance, the first or one after the loop stopped, creates it and starts
        // the one-second loop. Later calls just retarget the activity, so the footer updates
        // whichever screen called last.
        if (instance == null) {
            instance = new Footer();
            startTimer();
        }
        // 初回以降はアクティビティの再設定のみ
        activity = (Activity)context;
        return instance;
    }

    /**
     * タイマーを開始します。
     */
    private static void startTimer() {
        // The flag is set before the first message is queued, so that message is acted on.
        isActive = true;
        if (mTimer != null) {
            mTimer.sendEmptyMessageDelayed(0, DELAY_MILLIS);
        }
    }

    /**
     * タイマーの表示を更新します。
     */
    private static void updateTimer() {
        // Views are looked up by id on the current activity at every tick, so any screen whose
        // layout has these ids shows the clock.
        if (isActive) {
            // フォント
            Typeface typeface    = Typeface.createFromAsset(activity.getAssets(), (String) activity.getText(R.string.font_alpha));

            Calendar calendar    = Calendar.getInstance();
            int year             = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added. The day of week runs from 1 for Sunday to
            // 7 for Saturday and picks week_1 to week_7.
            int month            = calendar.get(Calendar.MONTH) + 1;
            int day              = calendar.get(Calendar.DAY_OF_MONTH);
            int hour             = calendar.get(Calendar.HOUR_OF_DAY);
            int minute           = calendar.get(Calendar.MINUTE);
            int week             = calendar.get(Calendar.DAY_OF_WEEK);

            TextView textTime   = (TextView) activity.findViewById(R.id.TextTime);

            // The time text is only set when both its view and the font exist.
            if (textTime != null && typeface != null) {
                // 時間設定
                textTime.setText(String.format("%1$02d:%2$02d", hour, minute));
                textTime.setTypeface(typeface);
            }

            //年月日の表示
            ImageView yy1   =(ImageView)activity.findViewById(R.id.ImageY1);
            ImageView yy2   =(ImageView)activity.findViewById(R.id.ImageY2);
            ImageView yy3   =(ImageView)activity.findViewById(R.id.ImageY3);
            ImageView yy4   =(ImageView)activity.findViewById(R.id.ImageY4);
            ImageView mm1   =(ImageView)activity.findViewById(R.id.ImageM1);
            ImageView mm2   =(ImageView)activity.findViewById(R.id.ImageM2);
            ImageView dd1   =(ImageView)activity.findViewById(R.id.ImageD1);
            ImageView dd2   =(ImageView)activity.findViewById(R.id.ImageD2);
            ImageView ww   = (ImageView)activity.findViewById(R.id.ImageWeek);


            //前処理
            int y1         = year   / 1000;
            int w1         = year   % 1000;
            int y2         = w1     / 100;
                w1         = w1     % 100;
            int y3         = w1     / 10;
            int y4         = w1     % 10;

            // Each digit d shows the drawable date_d: month 9 gives date_0 and date_9, and day 25
            // gives date_2 and date_5.
            int imageid_01 = activity.getResources().getIdentifier("date_" + String.format("%1$d",y1),"drawable",activity.getPackageName());
            yy1.setImageResource(imageid_01);
            int imageid_02 = activity.getResources().getIdentifier("date_" + String.format("%1$d",y2),"drawable",activity.getPackageName());
            yy2.setImageResource(imageid_02);
            int imageid_03 = activity.getResources().getIdentifier("date_" + String.format("%1$d",y3),"drawable",activity.getPackageName());
            yy3.setImageResource(imageid_03);
            int imageid_04 = activity.getResources().getIdentifier("date_" + String.format("%1$d",y4),"drawable",activity.getPackageName());
            yy4.setImageResource(imageid_04);
            int imageid_05 = activity.getResources().getIdentifier("date_" + String.format("%1$d",month / 10),"drawable",activity.getPackageName());
            mm1.setImageResource(imageid_05);
            int imageid_06 = activity.getResources().getIdentifier("date_" + String.format("%1$d",month%10),"drawable",activity.getPackageName());
            mm2.setImageResource(imageid_06);
            int imageid_07 = activity.getResources().getIdentifier("date_" + String.format("%1$d",day / 10),"drawable",activity.getPackageName());
            dd1.setImageResource(imageid_07);
            int imageid_08 = activity.getResources().getIdentifier("date_" + String.format("%1$d",day%10),"drawable",activity.getPackageName());
            dd2.setImageResource(imageid_08);
            int imageid_09 = activity.getResources().getIdentifier("week_" + String.format("%1$d",week),"drawable",activity.getPackageName());
            ww.setImageResource(imageid_09);


        }
    }
}
