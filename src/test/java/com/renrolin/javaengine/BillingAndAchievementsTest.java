/*
 * Checks two parts of the game engine under Robolectric. The first is IAPObserver turning purchase
 * results and product details into events posted to the engine. The second is GameCircle's
 * achievements as driven by GameCoreActivity. setUp resets AmazonGamesClient's static player,
 * achievement list and not-ready status, then adds a plain achievement and the coin one, so every
 * activity a test builds starts from the same service state. Event checks read the newest entry in
 * GameView.events after idling the main looper. Achievement progress is polled, since it may
 * change after the submitting call returns.
 */
package com.renrolin.javaengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.profiles.Player;
import com.renrolin.billing.model.Transaction;
import com.renrolin.javaengine.gamecircle.AchivementDialog;
import com.renrolin.javaengine.gamecircle.GameCircle;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the billing controller's part by calling IAPObserver, and runs the achievements through
 * GameCoreActivity against the achievements service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingAndAchievementsTest {

	/**
	 * The coin achievement's id, also used as the key of its count in the tribez_achivement_prefs
	 * preferences.
	 */
	private static final String COIN = "tribez_axe_azcoin";

	private GameApplication app;
	private Achievement first;
	private Achievement coin;
	private Activity activity;

	@Before
	public void setUp() {
		// One shared application instance, whose game state the tests change.
		app = GameApplication.getInstance();
		AmazonGamesClient.notReadyStatus = null;
		AmazonGamesClient.player = new Player("p1", "Hero");
		AmazonGamesClient.achievements.clear();
		first = new Achievement("first_azcoin", "First", "The first", false);
		coin = new Achievement(COIN, "Axe", "Collect coins", false);
		AmazonGamesClient.achievements.add(first);
		AmazonGamesClient.achievements.add(coin);
	}

	private void startGame() {
		activity = Robolectric.buildActivity(GameCoreActivity.class).setup().get();
	}

	private static void awaitProgress(Achievement achievement, float progress) throws InterruptedException {
		// Tries up to 200 times at 10 ms, about two seconds, then asserts exact equality, so a
		// timeout fails showing the last progress seen.
		for (int i = 0; i < 200 && achievement.getProgress() != progress; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(progress, achievement.getProgress(), 0.0f);
	}

	private int coinCount() {
		// The count kept for the coin achievement, or 0 when none has been stored.
		return app.getSharedPreferences("tribez_achivement_prefs", Context.MODE_PRIVATE).getInt(COIN, 0);
	}

	private Bundle postedEvent(String name) {
		shadowOf(Looper.getMainLooper()).idle();
		// Only the newest entry is checked, so each post must be checked before the next one. Each
		// entry is {event name, params Bundle}.
		Object[] event = GameView.events.get(GameView.events.size() - 1);
		assertEquals(name, event[0]);
		return (Bundle) event[1];
	}

	@Test
	public void purchasesAndProductInformationReachTheEngine() {
		// Posted events are held while the game is not running, so the state is set first.
		app.setGameState(GameApplication.GLGameState.Running);
		IAPObserver observer = new IAPObserver();
		// Each purchase state is fed in turn. Only PURCHASED and ALREADY_PURCHASED post success
		// and the rest post failure, but both events carry the same fields: the order id serves as
		// transaction id too, and the JSON and signature pass through unchanged.
		for (Transaction.PurchaseState state : Transaction.PurchaseState.values()) {
			Transaction t = new Transaction("inapp", "o-1", "pkg", "gold", 5L, state.ordinal(), "", "tok", "sig", "{}");
			observer.onPurchaseStateChanged(t);
			boolean bought = state == Transaction.PurchaseState.PURCHASED || state == Transaction.PurchaseState.ALREADY_PURCHASED;
			Bundle params = postedEvent(bought ? IAPObserver.Event_PurchaseSuccess : IAPObserver.Event_PurchaseFailed);
			assertEquals("gold", params.getString("_productId"));
			assertEquals("o-1", params.getString("_transactionId"));
			assertEquals("o-1", params.getString("_orderId"));
			assertEquals("{}", params.getString("_signedData"));
			assertEquals("sig", params.getString("_signature"));
		}
		observer.onProductInformation("inapp", "gold", "$1", "Gold", "A pile");
		Bundle info = postedEvent(IAPObserver.Event_ProductInformation);
		assertEquals("inapp", info.getString("_type"));
		assertEquals("gold", info.getString("_itemId"));
		assertEquals("$1", info.getString("_price"));
		assertEquals("Gold", info.getString("_title"));
		assertEquals("A pile", info.getString("_description"));
	}

	@Test
	public void transactionParsesComparesAndClones() throws JSONException {
		// purchaseState 5 comes out as ALREADY_PURCHASED; valueOf maps ordinals outside the enum,
		// such as 7 and -1, to CANCELLED.
		Transaction t = Transaction.parse("inapp", "{\"orderId\":\"o-2\",\"productId\":\"gold\",\"purchaseState\":5,"
				+ "\"purchaseTime\":9,\"purchaseToken\":\"pt\"}", "sig");
		assertEquals("o-2", t.mOrderId);
		assertEquals("gold", t.mSku);
		assertEquals(9L, t.mPurchaseTime);
		assertEquals(Transaction.PurchaseState.ALREADY_PURCHASED, Transaction.PurchaseState.valueOf(t.mPurchaseState));
		assertEquals("pt", t.mToken);
		// When both token and purchaseToken are present, token is the one kept.
		assertEquals("tk", Transaction.parse("inapp", "{\"token\":\"tk\",\"purchaseToken\":\"pt\"}", "s").mToken);
		// A JSON array where an object is expected throws JSONException.
		assertThrows(JSONException.class, () -> Transaction.parse("inapp", "[1]", "s"));
		assertEquals(Transaction.PurchaseState.CANCELLED, Transaction.PurchaseState.valueOf(7));
		assertEquals(Transaction.PurchaseState.CANCELLED, Transaction.PurchaseState.valueOf(-1));

		// The clone keeps every field including the signature, so it is equal and compares as 0.
		// Changing its order id to o-3 breaks equality and makes it sort after the original.
		Transaction copy = t.clone();
		assertEquals(t, copy);
		assertEquals("sig", copy.mSignature);
		assertEquals(0, t.compareTo(copy));
		copy.mOrderId = "o-3";
		assertNotEquals(t, copy);
		assertTrue(t.compareTo(copy) < 0);
	}

	@Test
	public void readyServiceGivesPlayerAchievementsAndSubmits() throws Exception {
		// Although added last, this entry is expected to become GameCircle's coin achievement once
		// the game starts.
		Achievement later = new Achievement("later_azcoin", "Later", "", false);
		AmazonGamesClient.achievements.add(later);
		startGame();
		assertEquals("Hero", ReflectionHelpers.getStaticField(GameCircle.class, "mUserAlias"));
		assertEquals("p1", ReflectionHelpers.getStaticField(GameCircle.class, "mPlayerId"));
		assertEquals(later, ReflectionHelpers.getStaticField(GameCircle.class, "mCoinAchivement"));
		// The submitted progress reaches the client's achievement asynchronously, hence
		// awaitProgress.
		GameCircle.submitAchievement("first_azcoin", 40f, false);
		awaitProgress(first, 40f);

		com.renrolin.javaengine.gamecircle.Achievement wrapper =
				new com.renrolin.javaengine.gamecircle.Achievement(AmazonGamesClient.client);
		// The wrapper's update is applied at once, and an unknown id must not throw.
		wrapper.update("first_azcoin", 60f);
		assertEquals(60f, first.getProgress(), 0.0f);
		wrapper.update("unknown", 80f);
	}

	@Test
	public void achievementsConnectAgainAfterPauseAndResume() throws Exception {
		// Pausing drops the client and resuming connects again, picking up the player that was set
		// in between.
		ActivityController<GameCoreActivity> game = Robolectric.buildActivity(GameCoreActivity.class).setup();
		game.pause();
		assertNull(AmazonGamesClient.client);
		AmazonGamesClient.player = new Player("p3", "Scout");
		game.resume();
		assertNotNull(AmazonGamesClient.client);
		assertEquals("Scout", ReflectionHelpers.getStaticField(GameCircle.class, "mUserAlias"));
		GameCircle.submitAchievement("first_azcoin", 40f, false);
		awaitProgress(first, 40f);
	}

	@Test
	public void coinAchievementIsEnabledOnceAndCountsToFifteen() throws Exception {
		startGame();
		// Before the achievement is enabled, increments are ignored and the count stays 0.
		GameCircle.increaseAmazonCoinAxeAchieveCount();
		assertEquals(0, coinCount());

		// Enabling twice still shows just one dialog, filled with the coin achievement's title and
		// description.
		GameCircle.enableAmazonCoinAxeAchievement();
		GameCircle.enableAmazonCoinAxeAchievement();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		AchivementDialog dialog = (AchivementDialog) ShadowDialog.getLatestDialog();
		assertEquals("Axe", ((TextView) dialog.findViewById(R.id.txt_header)).getText().toString());
		assertEquals("Collect coins", ((TextView) dialog.findViewById(R.id.txt_description)).getText().toString());

		// Fourteen increments store 14 with no progress. The fifteenth sets progress to 100, and a
		// sixteenth leaves the count at 15.
		for (int i = 0; i < 14; i++) {
			GameCircle.increaseAmazonCoinAxeAchieveCount();
		}
		assertEquals(14, coinCount());
		assertEquals(0f, coin.getProgress(), 0.0f);
		GameCircle.increaseAmazonCoinAxeAchieveCount();
		awaitProgress(coin, 100f);
		GameCircle.increaseAmazonCoinAxeAchieveCount();
		assertEquals(15, coinCount());
	}

	@Test
	public void coinAchievementNeedsAKnownPlayerAndAVisibleLockedAchievement() {
		// With player p2, enabling does nothing and the count stays 0.
		AmazonGamesClient.player = new Player("p2", "Hidden");
		startGame();
		GameCircle.enableAmazonCoinAxeAchievement();
		GameCircle.increaseAmazonCoinAxeAchieveCount();
		assertEquals(0, coinCount());

		AmazonGamesClient.player = new Player("p1", "Hero");
		// The coin entry is replaced by one built with true as its last argument, which again
		// leaves the count at 0.
		AmazonGamesClient.achievements.set(1, new Achievement(COIN, "Axe", "", true));
		startGame();
		GameCircle.enableAmazonCoinAxeAchievement();
		GameCircle.increaseAmazonCoinAxeAchieveCount();
		assertEquals(0, coinCount());

		// Clears the dialogs seen so far, so getLatestDialog reports only what follows.
		ShadowDialog.reset();
		AmazonGamesClient.achievements.set(1, coin);
		// With the coin achievement already at 100, enabling it shows no dialog.
		AmazonGamesClient.client.getAchievementsClient().updateProgress(COIN, 100f);
		startGame();
		GameCircle.enableAmazonCoinAxeAchievement();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void serviceNotReadyLeavesAchievementsOff() throws Exception {
		// A not-ready status leaves GameCircle's achievement and alias null, and a later
		// submission changes nothing even after waiting and idling.
		AmazonGamesClient.notReadyStatus = AmazonGamesStatus.NOT_AUTHENTICATED;
		startGame();
		assertNull(ReflectionHelpers.getStaticField(GameCircle.class, "achievement"));
		assertNull(ReflectionHelpers.getStaticField(GameCircle.class, "mUserAlias"));
		GameCircle.submitAchievement("first_azcoin", 40f, true);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0f, first.getProgress(), 0.0f);
	}

	@Test
	public void achievementDialogButtonsAndTermsLink() {
		startGame();
		// OK and Close each dismiss the dialog, and the terms text opens an http link with
		// ACTION_VIEW.
		AchivementDialog dialog = new AchivementDialog(activity, "Title", "Text");
		dialog.show();
		dialog.findViewById(R.id.btn_Ok).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.findViewById(R.id.btn_Close).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		dialog.findViewById(R.id.txt_terms).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http", intent.getData().getScheme());
	}
}
