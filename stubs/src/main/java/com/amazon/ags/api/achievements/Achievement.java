/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.achievements;

public class Achievement {
	private final String mId;
	private final String mTitle;
	private final String mDescription;
	private final boolean mHidden;
	float progress;

	public Achievement(String id, String title, String description, boolean hidden) {
		mId = id;
		mTitle = title;
		mDescription = description;
		mHidden = hidden;
	}

	public String getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public boolean isUnlocked() {
		return progress >= 100.0f;
	}

	public float getProgress() {
		return progress;
	}
}
