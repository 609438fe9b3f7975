package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * What the game that embeds the portal is told, and what it tells the portal.
 */
public interface FzObserver {
	PlayerInfo getPlayerInfo();

	void onUserReward(String currency, int amount);

	void onShow();

	void onHide();

	void onOfferShow();

	void onOfferHide();

	void onEventsCountChange(int eventsCountNew);

	void onUserData(String data);
}
