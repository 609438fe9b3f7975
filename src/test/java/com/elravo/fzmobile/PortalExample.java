/*
 * Builds an activity whose content is an FzView asked to show the news page, after pointing the
 * portal host property at a local address. It then prints the host the view reports, whether its
 * main web view is visible and what that web view last loaded. Nothing is asserted, so the printed
 * lines are the result to read.
 */
package com.elravo.fzmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.elravo.fzmobile.fzview.FzService;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.helpers.IoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, under Robolectric: mvn -q test -Dtest=PortalExample
 */
@RunWith(RobolectricTestRunner.class)
public class PortalExample {

	/**
	 * Creates the view in onCreate, so buildActivity(...).setup() hands back an activity whose
	 * FzView has already been asked to show a page.
	 */
	public static class PortalActivity extends Activity {
		FzView fzView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			fzView = new FzView(this);
			setContentView(fzView);
			fzView.showFunzay(Constants.Location.PAGE_NEWS, null);
		}
	}

	@Test
	public void showPortal() {
		// Stored on the application before the activity is built, so the property is already in
		// place when onCreate creates the view.
		IoHelper.setProperty(RuntimeEnvironment.getApplication(), FzService.HOST_PROPERTY, "http://127.0.0.1:8080/gic4/");
		PortalActivity activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
		System.out.println("portal host: " + activity.fzView.getHost());
		// Robolectric's web view shadow only records the last URL given to loadUrl; it does not
		// render the page.
		System.out.println("main web view visible: " + (activity.fzView.getWebViewMain().getVisibility() == View.VISIBLE)
				+ ", shows: " + shadowOf(activity.fzView.getWebViewMain()).getLastLoadedUrl());
	}
}
