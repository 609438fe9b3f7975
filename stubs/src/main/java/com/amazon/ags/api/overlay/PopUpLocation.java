/* STAND-IN for Amazon's achievements service (com.amazon.ags.api), which is not rebuilt: only what gamecircle/ calls. */
package com.amazon.ags.api.overlay;

public enum PopUpLocation {
	BOTTOM_CENTER
}
