/*
 * A store screen that lists the extra voice lines and sells them as one in-app product through
 * IabHelper, also restoring an earlier purchase. onCreate reads the alarm, voice and scene ids
 * from the launching intent, starts billing setup, builds one table row per voice and wires the
 * buy and back buttons. Billing results arrive through listener fields: setup runs an inventory
 * query, and the purchase flow returns through onActivityResult to mPurchaseFinishedListener.
 * Ownership is kept in the shared preference KEY_BUY_ADD_VOICE_01, which decides whether the buy
 * button is wired and which updateUi hides the button after.
 */
package jp.co.normetix.oregairu.yukino;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.normetix.yayaflick.util.IabHelper;
import jp.co.normetix.yayaflick.util.IabResult;
import jp.co.normetix.yayaflick.util.Inventory;
import jp.co.normetix.yayaflick.util.Purchase;

public class VoiceStore extends Activity {

	private ConnectivityManager cm;
	/**
	 * Each id defaults to -1 when the intent lacks the extra, and onCreate treats any -1 as a
	 * reason to go back to TopView.
	 */
	private int alarm_id;
	private int voice_id;
	private int scene_id;
	private final String TAG = "VoiceSelect";
	private SharedPreferences mSp;
	/**
	 * Set on the first buy tap and cleared only in mPurchaseFinishedListener, so repeated taps
	 * cannot launch a second purchase flow while one is pending.
	 */
	private Boolean isActive = false;
	/**
	 * Starts true and is set false only by the setup callback when setup fails or the helper is
	 * gone; onPurchase checks it before launching a purchase.
	 */
	private Boolean billingFlag = true;

	private String[] voice_row;
	private TableLayout mTable;
	private ImageView btn_buy;
	private TableRow rows;

	private Toast mToast = null;

	// 購入処理をするためにIabHelperを使う
	IabHelper mHelper;

	// 購入フローのリクエストコード
	static final int RC_REQUEST = 10001;

	// 商品情報の識別子
	static String SKU_ITEM = "";
	/**
	 * Product id compared against both purchase results and the inventory, so those checks and the
	 * preference flag all refer to this one product.
	 */
	static String SKU_VOICE_01 = "jp.co.normetix.oregairu.yukino.voice.01";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.voice_store);

		Intent intent = getIntent();
		alarm_id = intent.getIntExtra("ALARM_ID", -1);
		voice_id = intent.getIntExtra("VOICE_ID", -1);
		scene_id = intent.getIntExtra("SCENE_ID", -1);

		billingSetUp();
		if(billingFlag){
			Log.d("VoiceSelect", "billingSetUp Success !!!");
		}else{
			Log.d("VoiceSelect", "billingSetUp failure !!!");
		}

		if(alarm_id == -1 || voice_id == -1 || scene_id == -1){
			intent.setClassName(getPackageName(), getPackageName()+".TopView");
			intent.putExtra("SCENE_ID", 1);
			startActivity(intent);
			finish();
		}

		// HeaderとFooterの読み込み
		new Header(this, (ViewGroup) findViewById(R.id.Headers), R.string.title_voice_store, 1);
		Footer.getInstance(this);

		// ボリューム位置を調整
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// SharedPreferencesからデータを取得する
		mSp = PreferenceManager.getDefaultSharedPreferences(this);

		Typeface typeface = Typeface.createFromAsset(getAssets(), (String) getText(R.string.font_text));

		String work = Util.getVoiceList(this, 0); // 残り全てのボイス取得
		String[] work_array = work.split("/");
		List<String> list = new ArrayList<String>(Arrays.asList(work_array));
		// Removes index 1 voice_top times, keeping element 0 and dropping the entries after it;
		// with voice_top 3, [a,b,c,d,e] becomes [a,e]. The split list must hold more than
		// voice_top entries, or remove(1) throws IndexOutOfBoundsException.
		for(int x=0; x < getResources().getInteger(R.integer.voice_top); x++){
			list.remove(1);
		}
		voice_row = list.toArray(new String[list.size()]);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTable = (TableLayout) findViewById(R.id.VoiceTable);

		// Each voice adds a divider line and then its row, so the table alternates divider, row,
		// divider, row.
		for (int i = 0; i < voice_row.length; i++) {
			rows = (TableRow) inflater.inflate(R.layout.voice_store_row, null);
			ImageView divider = (ImageView) inflater.inflate(R.layout.voice_store_row_line, null);
			mTable.addView(divider);
			TextView word = (TextView) rows.findViewById(R.id.VoiceWord);
			word.setText(voice_row[i]);
			word.setTypeface(typeface);
			// 配列の要素を追加
			mTable.addView(rows);
		}

		// The buy button gets a listener only while the product is not recorded as bought; when it
		// is, btn_buy stays null and updateUi skips it.
		if(!mSp.getBoolean("KEY_BUY_ADD_VOICE_01", false)){
			btn_buy = (ImageView) findViewById(R.id.ButtonBuy);
			btn_buy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "@@@@@ btn_buy");
					if(!isActive){
						isActive = true;
						// SKU_ITEM is static and is read by onPurchase, so it has to be set before
						// that call.
						SKU_ITEM = SKU_VOICE_01;
						onPurchase();
					}
				}
			});
		}

		ImageView btn_back = (ImageView) findViewById(R.id.ButtonBack);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent2 = new Intent();
				// Scene 1 returns to TopView; any other scene returns to VoiceSelect with the
				// alarm and voice ids it came with.
				if(scene_id == 1){
					intent2.setClassName(getPackageName(), getPackageName()+".TopView");
					intent2.putExtra("SCENE_ID", 1);
				}else{
					intent2.setClassName(getPackageName(), getPackageName()+".VoiceSelect");
					intent2.putExtra("ALARM_ID", alarm_id);
					intent2.putExtra("VOICE_ID", voice_id);
				}
				startActivity(intent2);
				finish();
			}
		});

		FirebaseAnalytics fba = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString("started_app_name", "VoiceStore");
		fba.logEvent("app_started", bundle);

	}

	private void billingSetUp(){

        // [Google Play Developer Consoleより] 入手できる証明書をここにbase64EncodedPublicKeyとして追加
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // The listener runs once setup ends; only success leads on to the inventory query that
        // restores an earlier purchase.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    billingFlag = false; //課金NG処理
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                	billingFlag = false; //課金NG処理
                	return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
    			mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        Log.d(TAG, "Setup finished.");
	}

    public void onPurchase() {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        // With billing unavailable the user gets a toast instead of a purchase flow.
        if(billingFlag){
            // The wait screen stays up until mPurchaseFinishedListener hides it again.
            setWaitScreen(true); //待機画面出す
        	String payload = "";
        	Log.d(TAG,"SKU_ITEM = "+SKU_ITEM);
        	// An empty payload is passed, and RC_REQUEST is the code that later lets
        	// handleActivityResult recognise this flow's result.
        	mHelper.launchPurchaseFlow(this, SKU_ITEM, RC_REQUEST,mPurchaseFinishedListener, payload);
        }else{
        	mToast = Toast.makeText(this, "ご利用の端末に対応しておりません。\n大変申し訳ございません。", Toast.LENGTH_LONG);
        	mToast.show();
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if(mHelper != null){
	        // The helper must see the purchase activity's result so that it can call
	        // mPurchaseFinishedListener; other results go to the default handling. When mHelper is
	        // null nothing is passed on.
	        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            // not handled, so handle it ourselves (here's where you'd
	            // perform any handling of activity results not related to in-app
	            // billing...
	            super.onActivityResult(requestCode, resultCode, data);
	        }else {
	            Log.d(TAG, "onActivityResult handled by IABUtil.");
	            return;
	        }
		}
	}

	// Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            // Runs before the null check so the wait screen is hidden on every outcome.
            setWaitScreen(false); //待機解除

            if (mHelper == null) return;

            if (result.isSuccess()) {
                mToast = Toast.makeText(VoiceStore.this, "購入完了(消費型)", Toast.LENGTH_SHORT);
                mToast.show();
                Log.d(TAG, "Consumption successful. Provisioning.");

            } else {
                complain("Error while consuming: " + result);
            }
            // The buy button is hidden whether consumption succeeded or failed.
            updateUi();
            Log.d(TAG, "End consumption flow.");
        }
    };

    // Listener that's called when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Unlocking the buy button and hiding the wait screen come before the checks below, so
            // a failed or cancelled purchase still lets the user try again.
            isActive = false;
            setWaitScreen(false); //待機解除

            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, " successful.");

            // Only this product is recorded; for a successful purchase of another id, updateUi is
            // still reached.
            if (purchase.getSku().equals(SKU_VOICE_01)) {
            	// 課金完了
            	mToast = Toast.makeText(VoiceStore.this, "購入完了", Toast.LENGTH_SHORT);
            	mToast.show();
            	Log.d(TAG, "Purchase is add_voice_01. Congratulating user.");
                alert("Thank you for upgrading to add_voice_01!");
                // commit writes the flag synchronously, so the next onCreate leaves the buy button
                // unwired.
                mSp.edit().putBoolean("KEY_BUY_ADD_VOICE_01", true).commit();
            }

            updateUi();
        }
    };

    // 購入済み判定
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // A non-null purchase means the account already owns the product, so it is re-recorded
            // locally and the button hidden, which restores a purchase made on another install.
            Purchase stagePurchase = inventory.getPurchase(SKU_VOICE_01);
            Log.d(TAG, "stagePurchase"+":"+stagePurchase);
            if (stagePurchase != null) {
            	mSp.edit().putBoolean("KEY_BUY_ADD_VOICE_01", true).commit();
            	updateUi(); //ボタンの非表示処理
            	mToast = Toast.makeText(VoiceStore.this, "復旧完了", Toast.LENGTH_LONG);
            	mToast.show();
            }else{
            	Log.d(TAG, "復旧失敗");
            }

        	// Reached only after a successful query; the null and failure returns above leave the
        	// wait screen as it was.
        	setWaitScreen(false);
        	Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    /** Logs the developer payload of a purchase; every payload is accepted. */
	boolean verifyDeveloperPayload(Purchase purchase){
		String payload = purchase.getDeveloperPayload();

		Log.d(TAG,"payload:"+payload);

		return true;
	}

	public void updateUi(){
		// 購入ボタンを消す
		if (btn_buy != null) {
			// INVISIBLE keeps the button's space in the layout, unlike GONE.
			btn_buy.setVisibility(View.INVISIBLE);
		}

	}

	// 購入時に待機画面を出すためのメソッド
	void setWaitScreen(boolean set) {
		Log.w(TAG, "****" + "setWaitScreen: " + set);
		// GONE removes the overlay from layout entirely rather than just hiding it.
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	// 使用するメッセージ
	void complain(String message) {
		// Errors only go to the log; no message is shown to the user.
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}

	// 使用するメッセージ
	void alert(String message) {
		android.app.AlertDialog.Builder bld = new android.app.AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means OK just dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	// ネットワークを確認
	boolean networkStatus(){

		boolean status = false;
		NetworkInfo myNetwork = cm.getActiveNetworkInfo();

        	// A null active network means no connection at all, and it gets the same toast as a
        	// network that exists but is not connected.
        	if(myNetwork == null){

            		Toast.makeText(this, R.string.toast_network_error, Toast.LENGTH_LONG).show();

        	}else if(myNetwork.isConnected()){

            		//WIFI接続
            		if(myNetwork.getTypeName().equals("WIFI")){
                		Log.i(TAG, "WIFI接続 OK!");
            		}

            		//MOBILE接続
            		else if(myNetwork.getTypeName().equals("mobile")){
                		Log.i(TAG, "mobile接続 OK!");
            		}

            		status = true;

        	}else{

            		Toast.makeText(this, R.string.toast_network_error, Toast.LENGTH_LONG).show();

        	}

		return status;

	}

}
