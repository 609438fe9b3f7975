package com.renrolin.javaengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps response bodies too large for an event's bundle; the event carries the id, and the engine
 * takes the body by it.
 */
public class ResponseData {

	private static final ResponseData instance = new ResponseData();

	private final AtomicInteger mNextId = new AtomicInteger();
	private final Map<Integer, byte[]> mLargeData = new ConcurrentHashMap<Integer, byte[]>();

	public static ResponseData get() {
		return instance;
	}

	public int setLargeData(byte[] data) {
		int id = mNextId.incrementAndGet();
		mLargeData.put(id, data);
		return id;
	}

	public byte[] getLargeData(int id) {
		return mLargeData.remove(id);
	}
}
