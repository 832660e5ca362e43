/*
 * Static helpers shared by the app's screens. They cover storage path selection, reading text and
 * voice files from the assets folder, and querying and updating the clear_table4 rows keyed by
 * stage and level. The remaining helpers check stage unlock flags in SharedPreferences, read the
 * first Google account name, show one-button alert dialogs and report network connectivity. The
 * database helpers take an open SQLiteDatabase and treat a null one as a no-op, and insertData,
 * updateRank and updateTime first call selectLevel to decide whether a row already exists.
 */
package jp.co.normetix.oregairu.yukino;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Util {
	
	/**
	 * Evaluated once when the class loads, so later changes in external storage are not reflected.
	 */
	public static String SD_PATH = Environment.getExternalStorageDirectory().getPath();
	
	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the external-storage package folder when storage is mounted, otherwise the local
	 * package folder; both end with a separator.
	 */
	public static String getResourcePath(Context context) {
		String path = null;
		if(isSdCardMounted()) {
			path = getResourceSDPath(context);
		} else {
			path = getResourceLocalPath(context);
		}
		return path;
	}
	
	public static String getResourceSDPath(Context context) {
		return SD_PATH + File.separator + context.getPackageName() + File.separator;
	}
	
	public static String getResourceLocalPath(Context context) {
		return "data" + File.separator + "data" + File.separator + context.getPackageName() + File.separator;
	}
	
	/**
	 * Reads an asset under the configured asset directory. readLine strips line terminators, so a
	 * file "a\nb" comes back as "ab", and any IOException yields null.
	 */
	public static final String readFileAsset(Context context, String name) {
		String ret = null;
		String dir_name = context.getString(R.string.asset_dir_name);
		AssetManager asset = context.getResources().getAssets();
		String path = dir_name + File.separator + name;
		try {
			InputStream in = asset.open(path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			StringBuffer strBuffer = new StringBuffer();
			while ((line = reader.readLine()) != null) {
				strBuffer.append(line);
			}
			reader.close();
			ret = strBuffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Formats the voice file name template with num zero-padded to three digits (7 becomes "007")
	 * and prepares a non-looping player from that asset. On an exception the stack trace is
	 * printed and the player is still returned, though not prepared.
	 */
	public static final MediaPlayer getStageVoice(Context context, int category, int num) {

		MediaPlayer mVoice;
		mVoice = new MediaPlayer();
		String text = (String)context.getText(R.string.voice_file_name);
		text = String.format(text, String.format("%1$03d", num));
    	Log.v("TAG", "getStageVoice source:" +text);

		String dir_name = context.getString(R.string.asset_dir_name);
		
		String path = dir_name + File.separator + text;
			try {
				AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(path);
				mVoice.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
				assetFileDescriptor.close();
				mVoice.prepare();
				mVoice.setLooping(false);
				
			} catch (Exception e) {
				e.printStackTrace();
		}
		return mVoice;
	}
	
	
	public static final String getVoiceList(Context context, int category) {
		String name;
		// Category 0 maps to voice_add.txt, 9 to voice_full.txt, and any other value to
		// voice_init.txt.
		if(category==0){
				name = "voice_add.txt";
		}else if(category==9){
				name = "voice_full.txt";
		}else{
				name = "voice_init.txt";
		}
		return readFileAsset(context, name);
	}

	// データベースから該当ステージ・レベルの行数を取得
	public static final int selectLevel(Context context,SQLiteDatabase db, int stage, int level){
				            		
		// Counts the rows matching the stage and level, or returns 0 for a null database; the
		// insert and update helpers use this count as their existence check.
		int num = 0;

		if (db != null){

                 Cursor c = db.query("clear_table4", new String[]{"*"}, "stage = ? AND level = ?", new String[]{Integer.toString(stage), Integer.toString(level)}, null, null, null);            

				 num = c.getCount();
				 c.close();
		}
				
				return num;
	}
	
	// データベースから各ステージランクのデータを取得
	public static final int selectRank(Context context,SQLiteDatabase db, int stage, int level){
	                                
		// Walks every matching row, so with duplicates the last row's rank wins; with no row or a
		// null database the result is 0.
		int rank = 0;
		
		if (db != null){
	            
                  Cursor c = db.query("clear_table4", new String[]{"*"}, "stage = ? AND level = ?", new String[]{Integer.toString(stage), Integer.toString(level)}, null, null, null);            

                  while (c.moveToNext()) {

		              rank = c.getInt(c.getColumnIndex("rank"));                  
		                                                                      
        	 }
                  c.close();
	             
		} 
		
		return rank;
	  }
	
	
	// データベースから各ステージタイムのデータを取得
	public static final String selectTime(Context context,SQLiteDatabase db, int stage, int level){
	                                
		// Defaults to a single space, which is returned when no row matches or the database is
		// null; with several rows the last one's time is used.
		String time = " ";
		
		if (db != null){
	            
                  Cursor c = db.query("clear_table4", new String[]{"*"}, "stage = ? AND level = ?", new String[]{Integer.toString(stage), Integer.toString(level)}, null, null, null);            
                  
                  while (c.moveToNext()) {

                      time = c.getString(c.getColumnIndex("time"));
                                                                        
        	 }
                  c.close();
	             
		} 
		
		return time;
	  }
		
	/** データベースへ１行目のデータを挿入	*/
	public static final void insertData(Context context,SQLiteDatabase db, int stage, int level, String time, int rank) {
		// 読み込み可能か調べる
		if (db == null)
			return;

		// データが存在するかチェック
		int check = selectLevel(context,db, stage, level);

		// Inserts only when no row exists yet, so repeating the call for the same stage and level
		// leaves the first values in place.
		if (check == 0) {
			SQLiteStatement stmt = db.compileStatement("insert into clear_table4(stage,level,time,rank) values (?, ?, ?, ?);");
			Log.d("TAG", "insert sql:"+ stmt);
			stmt.bindLong(1, stage);
			stmt.bindLong(2, level);
			stmt.bindString(3, time);
			stmt.bindLong(4, rank);  

			long id = stmt.executeInsert();
			Log.d("TAG", "insert DB:"+ id);
		}
	}

	/** データベースへランクをUPDATE	*/
	public static final void updateRank(Context context,SQLiteDatabase db, int stage, int level, int rank) {

		// 読み込み可能か調べる
		if (db == null)
			return;

		// データが存在するかチェック
		int check = selectLevel(context,db, stage, level);

		// Updates only when exactly one row matches; zero or several rows just log and change
		// nothing.
		if (check == 1) {
			ContentValues values = new ContentValues();
			values.put("rank", rank);			       
			db.update("clear_table4", values, "stage=? AND level=?", new String[]{Integer.toString(stage), Integer.toString(level)});
		}
		else{

			Log.d("TAG", "clearDATA??????");
		}
	}
		
	/** データベースへタイムをUPDATE	*/
	public static final void updateTime(Context context,SQLiteDatabase db, int stage, int level, String time) {

		// 読み込み可能か調べる
		if (db == null)
			return;

		// データが存在するかチェック
		int check = selectLevel(context,db, stage, level);

		// Same exactly-one-row rule as updateRank, applied to the time column.
		if (check == 1) {
			ContentValues values = new ContentValues();
			values.put("time", time);			       
			db.update("clear_table4", values, "stage=? AND level=?", new String[]{Integer.toString(stage), Integer.toString(level)});
		}
		else{

			Log.d("TAG", "clearDATA??????");
		}
	}


	/** すでに遊べるステージかどうか調べる	*/
	public static final boolean isStageExists2(Context context, int stage) {

	  SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(context);
	  
	  // Stage 0 or below is always playable. Otherwise the play or buy flag of the next stage
	  // number decides; for example, stage 2 checks KEY_PLAY_STAGE_03 and KEY_BUY_STAGE_03.
	  return (1 >= stage + 1
			  || mSp.getBoolean("KEY_PLAY_STAGE_" + String.format( "%1$02d", stage + 1), false)
			  || mSp.getBoolean("KEY_BUY_STAGE_" + String.format( "%1$02d", stage + 1), false));
	}
	
	/**アカウントの情報を返す */
	public static final String getAccount(Context context){
		
	    AccountManager manager;
	    Account[] accounts;

        String email;
        manager = AccountManager.get(context);
        ArrayList<String> accountsInfo = new ArrayList<String>();
        // Collects the names of all accounts of type "com.google" and returns the first, or null
        // when there are none.
        accounts = manager.getAccountsByType("com.google");
        for (Account account : accounts) {
          accountsInfo.add(account.name);
        }
        if (accountsInfo.size() == 0) {
          email = null;
        } else {
          String[] result = new String[accountsInfo.size()];
          accountsInfo.toArray(result);
          email = result[0];
        }
        return email;
	}
	
	
	/**ダイアログを表示 */
	public static final void showDialog(Context context,String title,String message) {					
        // The title is skipped when null; OK only dismisses, the dialog can be cancelled, and any
        // exception while building or showing it is printed rather than thrown.
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            if (title != null) {
                alertDialogBuilder.setTitle(title);
			}
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**ダイアログを表示 */
	public static final void showDialog2(Context context,String title,String message, String button) {					
        // Same as showDialog except that the caller supplies the positive button's label.
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            if (title != null) {
                alertDialogBuilder.setTitle(title);
			}
			alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(button,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	// * ネットワーク接続状態の確認
    public static boolean networkStatus(Context context){
        // Returns true only when an active network exists and reports connected. The WIFI and
        // mobile checks only log, and every false result also shows the network-error toast.
        boolean status = false;
        Log.i("Util.java", "networkStatus");

        // * 接続チェック
        // コネクティビティマネージャオブジェクトを取得
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 有効なネットワーク接続が無い場合はnullが返ってくる
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo == null) {
        // wifiもmobileも接続していない（接続が切れている）場合
        	Toast.makeText(context, R.string.toast_network_error, Toast.LENGTH_SHORT).show();
        } else if (nInfo.isConnected()) {
            // wifiかmobileどちらかの接続が有効な場合
        	// 接続されている種別を取得

            if (nInfo.getTypeName().equals("WIFI")) {
                Log.i("Util.java","WIFI?????? OK!");
            } else if (nInfo.getTypeName().equals("mobile")) {
                    Log.i("Util.java","mobile?????? OK!");
                }
            status =true;
          } else {
            Toast.makeText(context, R.string.toast_network_error, Toast.LENGTH_SHORT).show();
        }
        return status;
    }
    
}
