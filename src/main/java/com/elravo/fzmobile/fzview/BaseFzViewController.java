/*
 * Exposes methods to page scripts through @JavascriptInterface, and routes a JSON command channel
 * to the same handlers, passing the work on to the FzView host: its sub-controllers, observable
 * listeners, stored properties and system intents. Results go back to script as a built statement
 * such as ";cb(args);", which executeJs runs on the UI thread in this controller's own web view.
 * executeJsInWebView lets a command target the main or hidden controller instead. Sharing an image
 * downloads or decodes it on an AsyncTask before the chooser opens. Error pages come from a
 * template with its placeholders replaced, and getMainViewUri builds the address the main view
 * loads.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Base JavaScript bridge: commands shared by the Funzay web view controllers
 */
abstract class BaseFzViewController extends FzViewController {

	/**
	 * Method names recognised by command(String, JSONArray), alongside the plain bridge method
	 * names it also accepts.
	 */
	public static final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
    public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
	public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";
	public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";
	public static final String COMMAND_LOAD_EVENT = "loadEvent";
	public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
	public static final String COMMAND_CAN_RUN_NATIVE_SCRIPT = "canRunNativeScript";
	public static final String COMMAND_RUN_NATIVE_SCRIPT = "runNativeScript";
	public static final String COMMAND_GET_PLAYER_INFO = "getPlayerInfo";

    /**
     * Keys of the object that command(String) parses, e.g. {"method":"openURL","params":["x"]}
     * dispatches to openURL("x").
     */
    public static final String COMMAND_METHOD_NAME = "method";
	public static final String COMMAND_PARAMS = "params";

	/**
	 * Each part may be empty and canOpenUrl uses find(), so any name that contains a dot passes,
	 * while a name with no dot, such as "game", is reported false without querying installed apps.
	 */
	private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
	private static final Pattern pathPattern = Pattern.compile(JAVA_PATH_PATTERN_STR);
    
    private final Logger logger = Logger.getLogger("BaseFzViewController");


	public BaseFzViewController(FzView view) {
		super(view);
	}


    /*
	Js method wrappers
     */

	@JavascriptInterface
	public void runApp(final String appPath) {
		// Looks up the launcher intent for the given package name and starts it; any
		// RuntimeException from the lookup or the launch is logged instead of reaching the script.
		try {
			logger.log(Level.FINE,"runAp " + appPath);
			final Context context = getContext();
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(appPath);
			context.startActivity(launchIntent);
		} catch (RuntimeException ex) {
			logger.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", ex);
		}
	}


	@JavascriptInterface
	public void showFunzay() {
		// The no-argument overloads default to an empty location and a null comeFrom, the same
		// defaults the "showFunzay" command uses.
		showFunzay("");
	}

	@JavascriptInterface
	public void showFunzay(String location) {
        showFunzay(location, null);
	}

    @JavascriptInterface
    public void showFunzay(String location, String comeFrom) {
        // Wraps the raw location string before the view decides what to show.
        Constants.Location loc = new Constants.Location(location);
        this.getFzView().showFunzay(loc, comeFrom);
    }

	@JavascriptInterface
	public void closeFunzay() {
		// WebView calls bridge methods on a background thread, so the visibility check and the
		// hiding are posted to the UI thread.
		getFzView().runOnUiThread(new Runnable(){
			@Override
			public void run() {
                try{
                    // Hides and fires onHide only while the main web view is visible, so a
                    // repeated close does not notify listeners again.
                    if(getFzView().getWebViewMain().getVisibility() == JSWebView.VISIBLE){
                        getFzView().getControllerMain().hideFunzai();
                        BaseFzViewController.this.logger.log(Level.FINE,"closeFunzay");
                        getFzView().getObservable().onHide();
                    }
                }catch (RuntimeException ex){
                    logger.log(Level.SEVERE, "Some error at BaseFzViewController.closeFunzay", ex);
                }
			}

		});
	}

    @JavascriptInterface
	public void openURL(String jsurl) {
        logger.log(Level.FINE,"openURL");
        try{
            // ACTION_VIEW lets the system pick the handler for the URI; a failure such as
            // ActivityNotFoundException, a RuntimeException, is logged.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(jsurl));
            getContext().startActivity(intent);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", ex);
        }
	}

	@JavascriptInterface
	public int getWebviewWidth() {
		return getFzView().getWidthMeasured();
	}

	@JavascriptInterface
	public int getWebviewHeight() {
		return getFzView().getHeightMeasured();
	}

    @JavascriptInterface
	public void showNotification(String pathString) {
		try {
			// The path resolves against the service host: with a host path ending in /app/, "n/1"
			// becomes .../app/n/1, while "/n/1" replaces the host's path. Any exception from
			// parsing, the host lookup or queueing is logged.
			URI host = new URI(getFzView().getFzService().getHost());
			final URI notificationURI = host.resolve(pathString);
            getFzView().getControllerNotification().addNotificationToQueue(notificationURI);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification",ex);
		}
	}

	@JavascriptInterface
	public void showWelcome(){
		// Reuses showNotification, so the welcome path resolves against the host the same way.
		showNotification(NotificationFzViewController.WELCOME_PATH);
	}

	@JavascriptInterface
	public int getRendererVersion(String jsCallback) {
		// Returns the version and, when a callback name is given, also calls it with the version
		// as a quoted string: callback "cb" and version 3 run ";cb('3');". The leading semicolon
		// ends any statement before it.
		final int version = NativeHelper.getRendererVersion();
		if (jsCallback != null && !jsCallback.equals("")) {
			final String js = ";" + jsCallback + "('" + version + "');";
			executeJs(js);
		}
		return version;
	}

	@JavascriptInterface
	public void getUserData(String data) {
        logger.log(Level.FINE, "Base user data: " + data);
        // The raw string goes to the listeners unparsed.
        getFzView().getObservable().onUserData(data);
	}

    @JavascriptInterface
    public void setResource(String name, int value) {
        logger.log(Level.FINE, "setResourceString" + name + value);
        getFzView().getObservable().onUserReward(name, value);
    }

    @JavascriptInterface
    public void queueNotification(String notificationPath) {
        // Passes the path unchanged to the notification controller, whereas showNotification here
        // resolves it against the host and queues a URI.
        getFzView().getControllerNotification().showNotification(notificationPath);
        logger.log(Level.WARNING, "queueNotification");
    }

    @JavascriptInterface
    public void retry() {
        getFzView().getControllerMain().retry();
    }

	@JavascriptInterface
	public void onLoadingClose() {
		getFzView().getControllerLoading().onLoadingClose();
	}

    @JavascriptInterface
    public void onJsMessage(String message) {
        logger.log(Level.FINE,"JsMessage: " + message);

        // Sends the runtime class name so the receiver can tell which concrete controller's page
        // sent the message.
        getFzView().getController().onJsMessage(this.getClass().getName(), message);
    }

    @JavascriptInterface
    public void persistentStorageSet(String key, String value) {
        logger.log(Level.WARNING, "persistentStorageSet " + key);
        // Written through setProperty2; persistentStorageGet reads it back through getProperty2.
        IoHelper.setProperty2(getFzView().getContext(), key, value);
    }

	
	@JavascriptInterface
	public void command(String jCommand) {

		try {
			// getString and getJSONArray throw JSONException when a key is missing or has the
			// wrong type, so an incomplete command is logged and dropped.
			JSONObject jObj = new JSONObject(jCommand);
			String jMethodName = jObj.getString(COMMAND_METHOD_NAME);
			JSONArray jParams = jObj.getJSONArray(COMMAND_PARAMS);
			if (null != jMethodName) {
				command(jMethodName, jParams);
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE, "Invalid command: " + jCommand, e);
		}
	}
	
	@JavascriptInterface
	public void onEventsCountChange(int count) {
		logger.log(Level.FINE,"Events count changed: " + count);
		// Stores the count as a decimal string under "events_number" before notifying listeners.
		IoHelper.setProperty(getContext(), "events_number", Integer.toString(count));
        getFzView().getObservable().onEventsCountChange(count);
	}


    /*
    Command dispatch
     */


	protected void command(String jMethodName, JSONArray jParams) {
		// Checks the constant names first, then the plain bridge names; an unknown name is ignored
		// silently. Handlers that need arguments check jParams.length() first, so a missing
		// argument skips the call instead of throwing, and optInt falls back to 0 for a
		// non-number.
		logger.log(Level.FINE,"command: calling method " + jMethodName);
		if (jMethodName.equals(COMMAND_RUN_NATIVE_SCRIPT)) {
			runNativeScript(jParams);
		} else if (jMethodName.equals(COMMAND_PERSISTENT_STORAGE_GET)) {
			persistentStorageGet(jParams);
		} else if (jMethodName.equals(COMMAND_SUPPORT_EXTRA_GET)) {
			supportExtraGet(jParams);
		} else if (jMethodName.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV)) {
			executeJsInHiddenWebView(jParams);
		} else if (jMethodName.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV)) {
			executeJSInMainWebView(jParams);
		} else if (jMethodName.equals(COMMAND_LOAD_EVENT)) {
			loadEvent(jParams);
		} else if (jMethodName.equals(COMMAND_CAN_RUN_NATIVE_SCRIPT)) {
			canRunNativeScript(jParams);
		} else if (jMethodName.equals(COMMAND_CAN_OPEN_URL)) {
			canOpenUrl(jParams);
		} else if (jMethodName.equals(COMMAND_GET_PLAYER_INFO)) {
			getPlayerInfo(jParams);
		} else if (jMethodName.equals("closeFunzay")) {
			closeFunzay();
		} else if (jMethodName.equals("getUserData")) {
			if (jParams.length() > 0) {
				getUserData(jParams.optString(0));
			}
		} else if (jMethodName.equals("onEventsCountChange")) {
			if (jParams.length() > 0) {
				onEventsCountChange(jParams.optInt(0));
			}
		} else if (jMethodName.equals("onJsMessage")) {
			if (jParams.length() > 0) {
				onJsMessage(jParams.optString(0));
			}
		} else if (jMethodName.equals("onLoadingClose")) {
			onLoadingClose();
		} else if (jMethodName.equals("openURL")) {
			if (jParams.length() > 0) {
				openURL(jParams.optString(0));
			}
		} else if (jMethodName.equals("persistentStorageSet")) {
			if (jParams.length() > 1) {
				persistentStorageSet(jParams.optString(0), jParams.optString(1));
			}
		} else if (jMethodName.equals("queueNotification")) {
			if (jParams.length() > 0) {
				queueNotification(jParams.optString(0));
			}
		} else if (jMethodName.equals("retry")) {
			retry();
		} else if (jMethodName.equals("runApp")) {
			if (jParams.length() > 0) {
				runApp(jParams.optString(0));
			}
		} else if (jMethodName.equals("shareData")) {
			if (jParams.length() > 0) {
				String message = jParams.optString(0);
				// The image and the callback are optional and stay null when absent.
				String image = jParams.length() > 1 ? jParams.optString(1) : null;
				String jsCallback = jParams.length() > 2 ? jParams.optString(2) : null;
				shareData(message, image, jsCallback);
			}
		} else if (jMethodName.equals("showErrorPage")) {
			if (jParams.length() > 0) {
				showErrorPage(jParams.optString(0));
			}
		} else if (jMethodName.equals("showFunzay")) {
			// With no params this gives the same "" location and null comeFrom as the no-argument
			// overloads.
			String location = jParams.length() > 0 ? jParams.optString(0) : "";
			String comeFrom = jParams.length() > 1 ? jParams.optString(1) : null;
			showFunzay(location, comeFrom);
		} else if (jMethodName.equals("showNotification")) {
			if (jParams.length() > 0) {
				showNotification(jParams.optString(0));
			}
		} else if (jMethodName.equals("showWelcome")) {
			showWelcome();
		}
	}


    /*
    Js command methods
     */


    private void runNativeScript(JSONArray jParams) {
        // The name is required; version and callback are optional and stay null when absent.
        if (jParams.length() > 0) {
            final String name = jParams.optString(0);
            String version =null;
            String jsCallback = null;
            if (jParams.length() > 1) {
                version = jParams.optString(1);
            }
            if (jParams.length() > 2) {
                jsCallback = jParams.optString(2);
            }
            getFzView().getControllerEvent().showNativeEvent(name, version, jsCallback);
        }
    }

    private void executeJsInHiddenWebView(JSONArray jParams) {
        // The hidden and main variants differ only in which controller's web view runs the script.
        executeJsInWebView(jParams, getFzView().getControllerHidden());
    }

    private void executeJSInMainWebView(JSONArray jParams) {
        executeJsInWebView(jParams, getFzView().getControllerMain());
    }

	private void loadEvent(final JSONArray jParams) {
		try {
			// Needs a relative URL and a callback name; getString throws when either is missing,
			// and the broad catch below logs it.
			String finalRelativeUrl = jParams.getString(0);
			String callbackJs = jParams.getString(1);
			
			// Resolves against getFzView().getHost(), not the service host that showNotification
			// uses.
			URI host = getFzView().getHost();
			URI resolvedUrl = host.resolve(finalRelativeUrl);
			finalRelativeUrl = resolvedUrl.toString();
			getFzView().getControllerEvent().showEvent(finalRelativeUrl, callbackJs);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"BaseFzViewController.loadEvent unexpected exception", e);
		}
	}

    private void getPlayerInfo(JSONArray jParams){
        if (jParams.length() > 0) {
            final String jsCallback = jParams.optString(0);
            final PlayerInfo userInfo = getFzView().getObservable().getPlayerInfo();
            // The callback gets the PlayerInfo text unquoted, or the literal null when there is
            // none, e.g. ";cb(null);".
            String userInfoString = "null";
            if( null != userInfo) {
                userInfoString = userInfo.toString();
            }
            String jsLine = MessageFormat.format(";{0}({1});",jsCallback,userInfoString);

            executeJs(jsLine);
        }
    }


    private void canOpenUrl(JSONArray jParams){
        try {
            // params[0] is an array of package names and params[1] is the callback; each name maps
            // to true only if a launcher activity belongs to exactly that package, e.g.
            // ["a.b","x"] gives {"a.b":false,"x":false} when a.b is not installed.
            JSONArray all_applications = jParams.getJSONArray(0);
            JSONObject gamesJson = new JSONObject();
            for (int i = 0; i < all_applications.length(); i++) {
                String gameClassPath = all_applications.getString(i);
                boolean matches = pathPattern.matcher(gameClassPath).find();
                if(matches){

                    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                    List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities( mainIntent, 0);
                    // Starts at false and is overwritten with true on a match, so a package
                    // without a launcher activity stays false.
                    gamesJson.put(gameClassPath, false);
                    for (ResolveInfo r : pkgAppsList) {
                        if(r.activityInfo.packageName.equals(gameClassPath)){
                            gamesJson.put(gameClassPath, true);
                        }
                    }
                }else{
                    gamesJson.put(gameClassPath, false);
                }

            }
            // The callback is read after the loop, so if it is missing the whole result is dropped
            // with a logged JSONException.
            final String jsCallback = jParams.getString(1);
            // org.json writes slashes as \/; this turns them back into plain slashes before the
            // object is put into the call as a literal.
            String gamesString = gamesJson.toString().replace("\\/",  "/");
            String jsLine = MessageFormat.format(";{0}({1});",jsCallback,gamesString);

            executeJs(jsLine);

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception",e);
        }
    }


    private void canRunNativeScript(JSONArray jParams){
        try {
            final String jsCallback = jParams.getString(0);
            // True only when the native renderer version is positive; the callback gets an
            // unquoted boolean, e.g. ";cb(false);".
            Boolean canRunNativeScript = false;
            if(NativeHelper.getRendererVersion() > 0){
                canRunNativeScript = true;
            }
            final String js = ";" + jsCallback + "(" + canRunNativeScript.toString() +");";
            executeJs(js);

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.canRunNativeScript unexpected json exception",e);
        }
    }


	private void persistentStorageGet(final JSONArray jParams) {
		try {
			String key = jParams.getString(0);
			// A missing key yields the text "null", which the callback receives as the string
			// 'null', not as JS null.
			String jProperty = IoHelper.getProperty2(getFzView().getContext(), key, "null");
			// The value is escaped because it goes inside single quotes: it's becomes it\'s.
			jProperty = escape(jProperty);
			final String jsCallback = jParams.getString(1);
			final String js = ";" + jsCallback + "('" + jProperty + "');";
			executeJs(js);

		} catch (JSONException e) {
			logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception",e);
		}
	}


    private void supportExtraGet(final JSONArray jParams) {
        try {
            // Reads the fixed "supportExtra" property through getProperty, unlike
            // persistentStorageGet; the only param is the callback.
            String jProperty = IoHelper.getProperty(getFzView().getContext(), "supportExtra", "null");
            jProperty = escape(jProperty);
            final String jsCallback = jParams.getString(0);
            final String js = ";" + jsCallback + "('" + jProperty + "');";
            executeJs(js);

        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.supportExtraGet unexpected json exception",e);
        }
    }




    /*
     Utils
      */


    protected void executeJs(final String js) {
        // WebView must be driven from the UI thread while bridge methods run on a background one,
        // so the script is posted there.
        getFzView().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().executeJs(js);
            }
        });
    }

    protected void executeJsInWebView(JSONArray jParams, BaseFzViewController controller) {
        try {
            // The first param is raw script, run as-is in the target controller's web view.
            String js = jParams.getString(0);
            controller.executeJs(js);
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception", e);
        }
    }

    protected Context getContext() {
        return getFzView().getContext();
    }

    /** Escapes text for a single-quoted JavaScript string. */
    static String escape(String text) {
        // Backslashes are doubled first; if quotes went first, the \' they produce would become
        // \\' and end the string early. Input a'b gives a\'b, and a\b gives a\\b.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    /**
     * Base name of the file in app storage; an extension from the URL or MIME type is appended, so
     * a new share overwrites the last file with the same extension.
     */
    private static final String SHARE_DATA_TEMP_FILE = "SharedImage";

    /*
	Share text, optionally with an image given by url or by base64 data uri
	 */
    @JavascriptInterface
    public void shareData(String message) {
        shareData(message, null, null);
    }

    @JavascriptInterface
    public void shareData(String message, String shareImagePath) {
        shareData(message, shareImagePath, null);
    }

    @JavascriptInterface
    public void shareData(final String message, final String shareImagePath, final String sharedJsCallback) {

        // The message always goes in EXTRA_TEXT; with no image the chooser opens at once as
        // text/plain.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        if (shareImagePath == null || shareImagePath.length() == 0) {
            shareIntent.setType("text/plain");
            getContext().startActivity(Intent.createChooser(shareIntent, LocalizedStrings.get(LocalizedStrings.FUNZAY_SHARE_TITLE)));
        } else {

            // A download or decode cannot run on the main thread, so it runs in doInBackground,
            // and onPostExecute opens the chooser back on the UI thread.
            new AsyncTask<Intent, Void, Intent>(){

                @Override
                @SuppressLint("WorldReadableFiles")
                protected Intent doInBackground(Intent... params) {
                    Uri uri = null;
                    Intent outIntent = params[0];
                    final Uri imageUri = Uri.parse(shareImagePath);
                    // A path with no scheme shares the text alone.
                    final String scheme = imageUri.getScheme() == null ? "" : imageUri.getScheme();
                    // Prefix checks, so "https" counts as http.
                    if (scheme.startsWith("http") || scheme.startsWith("ftp")) {
                        // The extension comes from the URL, so .../pic.png is written as
                        // SharedImage.png.
                        String imageName = SHARE_DATA_TEMP_FILE+ "." + MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
                        /** copy the image from the url to a local file and share its file uri */
                        try {
                            final URL sharedImageUrl = new URL(imageUri.toString());
                            // Try-with-resources closes both streams before the file URI is built;
                            // any failure leaves uri null and the text is shared alone.
                            try (InputStream is = sharedImageUrl.openStream();
                                 FileOutputStream fos = getContext().openFileOutput(imageName,  Context.MODE_WORLD_READABLE)) {
                                IOUtils.copy(is, fos);
                            }
                            uri = Uri.fromFile(getContext().getFileStreamPath(imageName));
                        }catch (FileNotFoundException ex){
                            logger.log(Level.SEVERE, "File not found " + imageName);
                            ex.printStackTrace();
                        }
                        catch (MalformedURLException ex) {
                            logger.log(Level.SEVERE, "Bad url format " + imageUri);
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            logger.log(Level.SEVERE, "I/O Error on get data from url " + imageUri);
                            ex.printStackTrace();
                        }catch (Exception ex){
                            logger.log(Level.SEVERE, "Some error on get data from url " + imageUri);
                            ex.printStackTrace();
                        }
                    } else if (scheme.equals("data")) {
                        /** decode the base64 data to a local file and share its file uri */
                        String imageName = SHARE_DATA_TEMP_FILE ;
                        try {
                            // A header such as "data:image/png;base64," is replaced by "image/png"
                            // plus a marker, and the split yields the MIME type and the payload.
                            // Without a matching header there is no second element, and the
                            // generic catch falls back to text only.
                            String[] imageBase64AndHeader = imageUri.toString().replaceFirst( "data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%").split("#%#%#%");
                            imageName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(imageBase64AndHeader[0]);
                            // Invalid base64 throws IllegalArgumentException, which the generic
                            // catch handles.
                            final byte[] byteArray = Base64.decode(imageBase64AndHeader[1],Base64.DEFAULT);
                            try (ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
                                 FileOutputStream fos = getContext().openFileOutput(imageName,  Context.MODE_WORLD_READABLE)) {
                                IOUtils.copy(is, fos);
                            }
                            uri = Uri.fromFile(getContext().getFileStreamPath(imageName));
                        }catch (FileNotFoundException ex){
                            logger.log(Level.SEVERE, "File not found " + imageName);
                            ex.printStackTrace();
                        }
                        catch (Exception ex) {
                            logger.log(Level.SEVERE, "Some error on get data from base64string " + imageUri);
                            ex.printStackTrace();
                        }
                    }
                    if(uri != null){
                        outIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        outIntent.setType("image/*");
                    }

                    return outIntent;
                }

                @Override
                protected void onPostExecute(Intent outIntent) {
                    // The callback is raw script, run in the hidden controller's web view just
                    // before the chooser opens.
                    if (sharedJsCallback != null && sharedJsCallback.length() > 0) {
                        getFzView().getControllerHidden().executeJs(sharedJsCallback);
                    }
                    getContext().startActivity(Intent.createChooser(outIntent, LocalizedStrings.get(LocalizedStrings.FUNZAY_SHARE_TITLE)));
                }

            }.execute(shareIntent);

        }
    }

	@JavascriptInterface
	public void showErrorPage(String message) {
		// The script-supplied message is HTML-encoded so it shows as text; showErrorPageHtml takes
		// markup as-is.
		showErrorPageHtml(message == null ? "" : TextUtils.htmlEncode(message));
	}

	/** Shows the error page with a message that is already HTML, such as a LocalizedStrings text. */
	void showErrorPageHtml(String messageHtml) {
		String messRetry = LocalizedStrings.get(LocalizedStrings.FUNZAY_RETRY_BUTTON);
		String messBack = LocalizedStrings.get(LocalizedStrings.FUNZAY_BACKTOGAME_BUTTON);

		// String.replace swaps every occurrence of each placeholder, and the localized button
		// labels go in unencoded.
		final String data = Templates.getErrorPage()
                .replace("ERROR_MESSAGE", messageHtml)
                .replace("RETRY", messRetry)
                .replace("BACK_TO_GAME", messBack);

		// Loading into the web view has to happen on the UI thread.
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final JSWebView mainWebView = getFzView().getWebViewMain();
				getFzView().getControllerMain().showWebView();

                mainWebView.loadDataWithRoot(data);
                // Registers the main controller under the name FzClient, so script in the loaded
                // page can call its bridge methods.
                mainWebView.addJavascriptInterface(getFzView().getControllerMain(), "FzClient");
			}
		});
	}

	/**
	 * PAGE_CLANS puts the location in the path and adds the player's details to the query; any
	 * other location goes in the fragment, e.g. density 480 and empty comeFrom give
	 * "?density=480&comeFrom=game#L", which keeps the host's path.
	 */
	URI getMainViewUri(Constants.Location location, String comeFrom) throws URISyntaxException, RemoteException {
		URI uri = new URI(getFzView().getFzService().getHost());
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

        // Without this, MessageFormat would insert the text "null" after "game".
        if(comeFrom == null){
            comeFrom = "";
        }

		if (location.equals(Constants.Location.PAGE_CLANS)) {
			PlayerInfo playerInfo = getFzView().getObservable().getPlayerInfo();
			// Long.toString avoids MessageFormat's grouping, which would print 1234 as "1,234";
			// the username is URI-encoded, and with no player info the user params are left out.
			String userParams = playerInfo == null ? "" : MessageFormat.format("&user_id={0}&user_name={1}&user_scores={2}" , Long.toString(playerInfo.getUserId()) , Uri.encode(playerInfo.getUsername()), Long.toString(playerInfo.getScores()));
            uri = uri.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}{3}", location, dm.densityDpi, comeFrom, userParams));
        } else {
            uri = uri.resolve(MessageFormat.format("?density={0}&comeFrom=game{1}#{2}", dm.densityDpi, comeFrom, location));
        }

		return uri;
	}
	
}
