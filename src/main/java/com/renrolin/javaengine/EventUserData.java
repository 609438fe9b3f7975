/*
 * Holds named parameters for an event as a ContentValues map.
 */
package com.renrolin.javaengine;

import android.content.ContentValues;

public class EventUserData {
	public ContentValues Params = new ContentValues();
}
