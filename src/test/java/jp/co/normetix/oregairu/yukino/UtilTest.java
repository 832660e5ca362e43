/*
 * Calls Util's record, stage unlock and network helpers the way screens do and checks their
 * results. It uses an in-memory database, the shared preferences and a shadowed connectivity
 * service.
 */
package jp.co.normetix.oregairu.yukino;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: Util's helpers as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void stageRecordsInClearTable4() {
		// A null cursor factory gives an in-memory database that lives only for this test.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("create table clear_table4 (stage integer, level integer, time text, rank integer)");

		Util.insertData(app, db, 2, 1, "01:30", 3);
		// The rank stays 3 and the later update takes effect, so this second insert for stage 2,
		// level 1 must not have added a row; two rows would block updates, as the checks below
		// show.
		Util.insertData(app, db, 2, 1, "09:99", 9);
		assertEquals(1, Util.selectLevel(app, db, 2, 1));
		assertEquals(3, Util.selectRank(app, db, 2, 1));
		Util.updateRank(app, db, 2, 1, 5);
		Util.updateTime(app, db, 2, 1, "00:58");
		assertEquals(5, Util.selectRank(app, db, 2, 1));
		assertEquals("00:58", Util.selectTime(app, db, 2, 1));

		// No row, or more than one, is never updated.
		Util.updateRank(app, db, 4, 1, 5);
		// A missing row reads as rank 0 and time " ".
		assertEquals(0, Util.selectRank(app, db, 4, 1));
		assertEquals(" ", Util.selectTime(app, db, 4, 1));
		db.execSQL("insert into clear_table4 values (3, 1, '02:00', 1), (3, 1, '02:00', 1)");
		Util.updateTime(app, db, 3, 1, "00:10");
		assertEquals("02:00", Util.selectTime(app, db, 3, 1));
		// A null database reads as level 0.
		assertEquals(0, Util.selectLevel(app, null, 2, 1));
	}

	@Test
	public void stageUnlockRule() {
		// Index 0 is open with no flag. Index 2 opens with KEY_PLAY_STAGE_03, and index 3 only
		// with KEY_BUY_STAGE_04.
		assertTrue(Util.isStageExists2(app, 0));
		assertFalse(Util.isStageExists2(app, 2));
		Screens.prefs().edit().putBoolean("KEY_PLAY_STAGE_03", true).commit();
		assertTrue(Util.isStageExists2(app, 2));
		assertFalse(Util.isStageExists2(app, 3));
		Screens.prefs().edit().putBoolean("KEY_BUY_STAGE_04", true).commit();
		assertTrue(Util.isStageExists2(app, 3));
	}

	@Test
	public void networkStatusWithAndWithoutAConnection() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// As the system names it; the shadow leaves the name out.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// A connected Wi-Fi network counts as online and shows no toast.
		assertTrue(Util.networkStatus(app));
		assertEquals(0, ShadowToast.shownToastCount());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Util.networkStatus(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Util.networkStatus(app));
		// The disconnected network and the missing network each showed one toast.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("ネットワークに接続されていません。", ShadowToast.getTextOfLatestToast());
	}
}
