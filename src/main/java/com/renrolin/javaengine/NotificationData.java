/*
 * Holds the settings for one scheduled notification and carries them across process boundaries as
 * a Parcelable. The main constructor stores the app class as its name and the repeat flag as 1 or
 * 0, so every field is a String or an int. writeToParcel and the Parcel constructor must handle
 * the fields in the same order. The notification channel is written last and read only when data
 * remains, so a parcel that ends before it still yields an object with a null channel.
 */
package com.renrolin.javaengine;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationData implements Parcelable {
	
	public String notifyId;
	public int badgeNumber;
	public int delay;
	public String message;
	public String caption;
	public int iconId;
	public String app;
	public String textButton;
	public int isRepeated;
	public int id;
	public int smallIconId;
	public int picture;
	public String notificationChannel;
	
	public NotificationData(String notifyId, int badgeNumber, int delaySeconds, String message, String caption,
							int icon, Class <?> app, String textButton, boolean isRepeated, int id, int smallIconId,
							int picture, String notificationChannel){
		setNotify(notifyId, badgeNumber, delaySeconds, message, caption, icon, app, textButton, isRepeated, id, smallIconId, picture, notificationChannel);
	}
	
	private void setNotify(String notifyId, int badgeNumber, int delaySeconds, String message, String caption,
			 int icon, Class <?> app, String textButton, boolean isRepeated, int id, int smallIconId,
			 int picture, String notificationChannel){
		this.notifyId = notifyId;
		this.badgeNumber = badgeNumber;
		this.delay = delaySeconds;
		this.message = message;
		this.caption = caption;
		this.iconId = icon;
		// Only the class name is kept, as a String, so the value can be parceled.
		this.app = app.getName();
		this.textButton = textButton;
		// Stored as an int so it goes through writeInt and readInt like the other flags.
		this.isRepeated = isRepeated ? 1 : 0;
		this.id = id;
		this.smallIconId = smallIconId;
		this.picture = picture;
		this.notificationChannel = notificationChannel;
	}
	
	public NotificationData(Parcel in) {
		notifyId = in.readString();
		badgeNumber = in.readInt();
		delay = in.readInt();
		message = in.readString();
		caption = in.readString();
		iconId = in.readInt();
		app = in.readString();
		textButton = in.readString();
		isRepeated = in.readInt();
		id = in.readInt();
		smallIconId = in.readInt();
		picture = in.readInt();
		// The channel is read only if bytes remain after picture; otherwise it stays null.
		if( in.dataPosition() < in.dataSize() ) {
			notificationChannel = in.readString();
		}
	}
	
	@Override
	public String toString() {
		// Only the badge number is shown.
		return String.valueOf(badgeNumber);
	}

	@Override
	public int describeContents() {
		// No file descriptors are carried, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(notifyId);
		dest.writeInt(badgeNumber);
		dest.writeInt(delay);
		dest.writeString(message);
		dest.writeString(caption);
		dest.writeInt(iconId);
		dest.writeString(app);
		dest.writeString(textButton);
		dest.writeInt(isRepeated);
		dest.writeInt(id);
		dest.writeInt(smallIconId);
		dest.writeInt(picture);
		dest.writeString(notificationChannel);
	}	
	
	/**
	 * Parcelable requires this static field to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<NotificationData> CREATOR = new Parcelable.Creator<NotificationData>() {
		public NotificationData createFromParcel(Parcel in) {
			return new NotificationData(in);
		}

		public NotificationData[] newArray(int size) {
			return new NotificationData[size];
		}
	};
}
