package jp.co.normetix.oregairu.yukino;

import static jp.co.normetix.oregairu.yukino.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.normetix.yayaflick.util.IabHelper;

/** Job 12: the voice store through the billing stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void start() {
		newProcess();
		IabHelper.reset();
		prefs().edit().putBoolean("KEY_HELP_ONOFF", true).commit();
	}

	@Test
	public void unpaidBuyChangesNothingAndAPurchaseUnlocksTheFullList() {
		Activity store = tapAndFollow(open("TopView", "SCENE_ID", 1), R.id.ButtonStore);
		idle();
		TableLayout table = (TableLayout) store.findViewById(R.id.VoiceTable);
		// Before any purchase the table holds 26 child rows; the purchased list below holds 106.
		assertEquals(2 * 13, table.getChildCount());
		assertEquals("ボイス41", ((android.widget.TextView) ((ViewGroup) table.getChildAt(3)).getChildAt(0)).getText().toString());

		store.findViewById(R.id.ButtonBuy).performClick();
		idle();
		assertFalse(prefs().getBoolean("KEY_BUY_ADD_VOICE_01", false));
		assertEquals(View.VISIBLE, store.findViewById(R.id.ButtonBuy).getVisibility());
		// The wait screen must be hidden again after the failed result, or the store would stay
		// blocked.
		assertEquals(View.GONE, store.findViewById(R.id.screen_wait).getVisibility());

		// An approval is used up by one purchase flow, so only the next tap succeeds.
		IabHelper.approvePurchase(VoiceStore.SKU_VOICE_01);
		store.findViewById(R.id.ButtonBuy).performClick();
		idle();
		assertTrue(prefs().getBoolean("KEY_BUY_ADD_VOICE_01", false));
		assertEquals(View.INVISIBLE, store.findViewById(R.id.ButtonBuy).getVisibility());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		Activity select = open("VoiceSelect", "ALARM_ID", 1, "VOICE_ID", 1);
		assertEquals(View.GONE, select.findViewById(R.id.ButtonStore).getVisibility());
		assertEquals(2 * 53, ((TableLayout) select.findViewById(R.id.VoiceTable)).getChildCount());
		// Picks voice index 45 for the first save slot, which is only allowed once the full list
		// is unlocked.
		prefs().edit().putInt("KEY_SAVE_VOICE_INDEX_0", 45).commit();
		assertEquals("ボイス45", text(open("AlarmConf"), R.id.TextVoice01));
		assertEquals(View.INVISIBLE, open("TopView", "SCENE_ID", 1).findViewById(R.id.ButtonStore).getVisibility());
	}

	@Test
	public void anEarlierPurchaseIsRestoredOnOpening() {
		IabHelper.addOwnedPurchase(VoiceStore.SKU_VOICE_01);
		Activity store = open("VoiceStore", "ALARM_ID", 1, "VOICE_ID", 1, "SCENE_ID", 1);
		idle();
		assertTrue(prefs().getBoolean("KEY_BUY_ADD_VOICE_01", false));
		assertEquals(View.INVISIBLE, store.findViewById(R.id.ButtonBuy).getVisibility());
		assertEquals("復旧完了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backReturnsWhereTheStoreWasOpenedFrom() {
		Activity store = open("VoiceStore", "ALARM_ID", 1, "VOICE_ID", 1, "SCENE_ID", 1);
		store.findViewById(R.id.ButtonBack).performClick();
		// The intent the back button started carries the caller's screen and extras.
		Intent back = started();
		assertEquals("TopView", screenName(back));
		assertEquals(1, back.getIntExtra("SCENE_ID", 0));

		store = tapAndFollow(open("VoiceSelect", "ALARM_ID", 1, "VOICE_ID", 2), R.id.ButtonStore);
		store.findViewById(R.id.ButtonBack).performClick();
		back = started();
		assertEquals("VoiceSelect", screenName(back));
		assertEquals(2, back.getIntExtra("VOICE_ID", -1));
		assertEquals(1, back.getIntExtra("ALARM_ID", -1));
	}
}
