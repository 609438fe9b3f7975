/*
 * Forwards each FzObserver callback to every observer registered with the BaseObservable, in the
 * order getObservers() returns them; getPlayerInfo instead asks them in turn for an answer.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

public class FzObservableImpl {
	private BaseObservable<FzObserver> observable = new BaseObservable<FzObserver>();

	public void addObserver(FzObserver observer) {
		observable.addObserver(observer);
	}

	/**
	 * Returns the first non-null PlayerInfo, or null when no observer has one or none are
	 * registered.
	 */
	public PlayerInfo getPlayerInfo() {
		for (FzObserver observer : observable.getObservers()) {
            PlayerInfo playerInfo = observer.getPlayerInfo();
            if (playerInfo != null) {
				return playerInfo;
			}
		}
		return null;
	}

	public void removeObserver(FzObserver observer) {
		observable.removeObserver(observer);
	}

	/**
	 * If an observer throws, the exception propagates and the remaining observers are not called;
	 * the same holds for each forwarding method below.
	 */
	public void onUserReward(String currency, int amount) {
		for (FzObserver observer : observable.getObservers()) {
			observer.onUserReward(currency, amount);
		}
	}

	public void onShow() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onShow();
		}

	}

	public void onHide() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onHide();
		}
	}

	public void onOfferShow() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onOfferShow();
		}
	}

	public void onOfferHide() {
		for (FzObserver observer : observable.getObservers()) {
			observer.onOfferHide();
		}
	}

	public void onEventsCountChange(int eventsCountNew) {
		for (FzObserver observer : observable.getObservers()) {
			observer.onEventsCountChange(eventsCountNew);
		}
	}

	public void onUserData(String data) {
		for (FzObserver observer : observable.getObservers()) {
			observer.onUserData(data);
		}
	}
}
