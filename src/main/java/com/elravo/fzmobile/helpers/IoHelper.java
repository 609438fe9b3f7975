/*
 * Stores string properties in the private "default" SharedPreferences and also through a Signer
 * store keyed by the device id. getProperty2 reads the Signer store first and falls back to the
 * plain preferences, copying any value it finds there into the Signer store. Serializable objects
 * are written as text in the same preferences under an "object_" prefix, with each byte spelled as
 * two letters from 'a' to 'p'.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to work with serializable objects
 */
@SuppressWarnings("UnusedDeclaration")
public final class IoHelper {
    private static final Logger logger = Logger.getLogger("IOHelper");

    private static String SHARED_PREFERENCES_NAME = "default";
    private static String OBJECT_PREFERENCES_PREFIX = "object_";

	/**
	 * commit() writes synchronously, and the synchronized modifier serializes writers within this
	 * process.
	 */
	public static synchronized void setProperty(Context context, String name, String value) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
		sp.edit().putString(name, value).commit();
	}

    /**
     * When FzUDID_manager.getFzUDID() throws FzNotReadyException, the same write is repeated on a
     * new thread using SystemHelper.getFzUDID(), so the caller returns at once.
     */
    public static synchronized void setProperty2(final Context context, final String name, final String value) {
        try {
            Signer signer = new Signer();
            signer.setStoredValue(FzUDID_manager.getFzUDID(), name, value, context);
        } catch (FzNotReadyException e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Signer signer = new Signer();
                    signer.setStoredValue(SystemHelper.getFzUDID(), name, value, context);
                }
            }).start();
        }
    }

	public static String getProperty(Context context, String name, String defValue) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
		return sp.getString(name, defValue);
	}

    /**
     * On a Signer miss, a value found in the plain preferences is copied into the Signer store so
     * later reads find it there; the plain entry is kept. Only when both are missing is defValue
     * returned.
     */
    public static String getProperty2(Context context, String name, String defValue) {
        Signer signer = new Signer();
        String value = signer.getStoredValue(SystemHelper.getFzUDID(), name, null, context);
        if (value == null) {
            value = getProperty(context, name, null);
            if (value != null) {
                setProperty2(context, name, value);
            } else {
                value = defValue;
            }
        }

        return value;
    }

	public static synchronized void removeProperty(Context context, String name) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
		sp.edit().remove(name).commit();
	}

    /**
     * Each byte becomes two letters, high nibble first: 0x3C gives 'd','m'. For -1 the
     * sign-extending shift still masks to 15, giving "pp". An IOException is only logged, so
     * callers get no signal that nothing was saved.
     */
    public static void saveObject(Context context, String key, Serializable object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(object);
            os.close();
            byte[] bytes = bos.toByteArray();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                strBuf.append((char) (((bytes[i] >> 4) & 0xF) + 'a'));
                strBuf.append((char) (((bytes[i]) & 0xF) + 'a'));
            }
            setProperty(context, OBJECT_PREFERENCES_PREFIX + key, strBuf.toString());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to save object", e);
        }
    }

    /**
     * Null or empty stored text throws FileNotFoundException. The cast to T is unchecked, so a
     * stored object of another type fails only where the caller uses the result.
     */
    public static <T extends Serializable> T loadObject(Context context, String key)
            throws FileNotFoundException, IOException, ClassNotFoundException {
        String value = getProperty(context, OBJECT_PREFERENCES_PREFIX + key, null);
        if (value == null || value.equals("")) {
            throw new FileNotFoundException("Object " + key + " not found");
        }
        try {
            byte[] bytes = new byte[value.length() / 2];
            // Reverses saveObject, so the text must have even length: "dm" gives (3 << 4) + 12 =
            // 60 = 0x3C, and "pp" gives the byte (byte) 240 = -16, plus 15 = -1.
            for (int i = 0; i < value.length(); i += 2) {
                bytes[i / 2] = (byte) (((value.charAt(i) - 'a') << 4));
                bytes[i / 2] += (value.charAt(i + 1) - 'a');
            }
            InputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream is = new ObjectInputStream(bis);
            T result = (T) is.readObject();
            is.close();

            return result;
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        } catch (ClassNotFoundException e) {
            logger.log(Level.SEVERE, "Unable to load object", e);
            throw e;
        }
    }

    public static void removeObject(Context context, String key) {
        // Uses the same prefixed key as saveObject and loadObject.
        removeProperty(context, OBJECT_PREFERENCES_PREFIX + key);
    }
}
