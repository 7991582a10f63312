/*
 * Declares a response contract: text is parsed as JSON, with accessors for the raw text, the data
 * and error details.
 */
package com.gmail.yuyang226.flickr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for responses from method invocation.
 */
public interface Response {
	void parse(String data) throws JSONException;
	boolean isError();
	String getRawResponse();
	JSONObject getData();
	String getErrorCode();
	String getErrorMessage();
}
