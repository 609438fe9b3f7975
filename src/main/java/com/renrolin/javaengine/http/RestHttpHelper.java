/*
 * Holds only EMethod, naming four HTTP methods.
 */
package com.renrolin.javaengine.http;

public class RestHttpHelper {

	public enum EMethod {
		GET,
		POST,
		PUT,
		DELETE
	}
}
