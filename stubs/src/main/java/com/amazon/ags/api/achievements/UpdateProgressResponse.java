/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.achievements;

public class UpdateProgressResponse {
	private final String mError;

	UpdateProgressResponse(String error) {
		mError = error;
	}

	public boolean isError() {
		return mError != null;
	}

	@Override
	public String toString() {
		return isError() ? mError : "ok";
	}
}
