package com.elravo.fzmobile.fzview.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers in the order they were added; each at most once.
 */
public class BaseObservable<T> {

	private final List<T> mObservers = new CopyOnWriteArrayList<T>();

	public void addObserver(T observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public void removeObserver(T observer) {
		mObservers.remove(observer);
	}

	public List<T> getObservers() {
		return mObservers;
	}
}
