/*
 * Holds app-wide constant values: numeric settings, preference and sender keys, host URIs, page
 * locations and error codes. The URIs are parsed once at class load through toUri, so a string
 * that fails to parse leaves its field null instead of stopping class initialisation. Location
 * wraps a page key string and compares by that string.
 */
package com.elravo.fzmobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Constants
{
    public static final int ANDROID_MIN_SUPPORTED_VERSION = 14;
    
    public static final String GCM_SENDER_ID = "gcm_sender_id";
    
    public static final int VERSION = 30300;
    public static final String NEWS_NUMBER = "news_number";
    
    public static final String SHARED_PREFERENCES_DEFAULT_NAME = "default";
    
    /**
     * Built through toUri during static initialisation, so this field is null if the string is not
     * a valid URI.
     */
    public final static URI HOST_URI_PRODUCTION = toUri("https://mobile.example");
    public final static URI HOST_URI_RC = toUri("http://rcmobile.example");
    
    /**
     * Converts a string to a URI. On a URISyntaxException it logs at SEVERE and returns null
     * rather than throwing, because a static field initialiser cannot let the checked exception
     * escape.
     */
    private static URI toUri(String str)
    {
        URI uri = null;
        
        try
        {
            uri = new URI(str);
        }
        catch (URISyntaxException e)
        {
            Logger.getLogger("URI parser").log(Level.SEVERE, "Some error on parsing String to URI");
        }
        
        return uri;
    }
    
    public final static URI GCM_CLICK_CALLBACK_URI = toUri("https://apipush.my.ru/event/open/");
    public final static String FUNZAY_SENDER_ID = "YOUR_SENDER_ID";
    
    public final static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    public static final String INIT_INDEX_URL = "/gic4/";
    
    /**
     * A page identifier made of a dotted key string. Instances with the same key are equal, so new
     * Location("GAMES") equals PAGE_GAMES, and toString returns the raw key.
     */
    public static class Location
    {
        public static final Location PAGE_SUPPORT_FAQ = new Location("SUPPORT.FAQ");
        public static final Location PAGE_SUPPORT_NEW = new Location("SUPPORT.NEW"); 
        public static final Location PAGE_SUPPORT_HISTORY = new Location("SUPPORT.HISTORY");
        public static final Location PAGE_GAMES = new Location("GAMES");
        public static final Location PAGE_NEWS_FEED = new Location("NEWS_FEED.INDEX");
        public static final Location PAGE_PROFILE = new Location("PROFILE");
        public static final Location PAGE_CLANS = new Location("CLANS");
        public static final Location PAGE_NEWS = new Location("NEWS.INDEX");
        public static final Location PAGE_EMPTY = new Location("INDEX");
        
        private final String value;
        
        public Location(String value)
        {
            this.value = value;
        }
        public String toString()
        {
            return value;
        }
        @Override
        public boolean equals(Object o)
        {
            // Null or non-Location arguments give false, because instanceof is false for them.
            return (o instanceof Location) && (value.equals(((Location)o).value));
        }
    }
    
    /**
     * Error codes run from 1 to 8. The two ARCH values below are a separate set whose values are
     * the bit widths in their names.
     */
    public static final int ERROR_CODE_CONNECT_TIMEOUT = 1;
    public static final int ERROR_CODE_AUTHORIZE = 2;
    public static final int ERROR_CODE_HOST_NOT_FOUND = 3;
    public static final int ERROR_CODE_IO = 4;
    public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 5;
    public static final int ERROR_CODE_SIGNATURE_DECRYPT = 6;
    public static final int ERROR_CODE_JSON_WRONG = 7;
    public static final int ERROR_CODE_DATA_WRONG = 8;
    public static final int ARCH_32_BIT = 32;
    public static final int ARCH_64_BIT = 64;
    
}
