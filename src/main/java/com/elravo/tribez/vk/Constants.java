package com.elravo.tribez.vk;

/**
 * This class contains all needed globals for application.
 */
public class Constants {

	/*
	 * Credentials to access VK API
	 */
	public static final String API_ID = "YOUR_VK_APP_ID";
	
	/*
	 * Stored OAuth token name and user_id name
	 */
	public static final String OAUTH_TOKEN = "access_token";
	public static final String OAUTH_USER = "user_id";
	
	/*
	 * GI group ids in vk
	 */
	public static final long GI_GROUP_ID = 19290941L;
	/**
	 * JoinGroupTask joins both groups in turn and uses each id once.
	 */
	public static final long GI_GAMES_GROUP_ID = 49906253L;
}
