package com.elravo.fzmobile.fzview;

import android.content.Context;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.IoHelper;

/**
 * Tells where the portal is: the "fz_host" setting, by default the production host's index.
 */
public class FzService {

	public static final String HOST_PROPERTY = "fz_host";

	private final Context mContext;

	FzService(Context context) {
		mContext = context;
	}

	public String getHost() {
		return IoHelper.getProperty(mContext, HOST_PROPERTY,
				Constants.HOST_URI_PRODUCTION.resolve(Constants.INIT_INDEX_URL).toString());
	}
}
