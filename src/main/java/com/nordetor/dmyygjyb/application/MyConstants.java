/*
 * Fixed keys, ids and an endpoint address shared across the app.
 */
package com.nordetor.dmyygjyb.application;

public class MyConstants {

	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final int SET_BOOK_ID = 510;
	/**
	 * Kept as a string because it is passed unchanged to the word-list request and to each Word's
	 * unit id.
	 */
	public static final String SET_UNIT_ID = "13563";
	public static final String MARKET_ID = "C";
	public static final String WX_APP_Access_Token_Url="https://api.weixin.qq.com/sns/oauth2/access_token";
}
