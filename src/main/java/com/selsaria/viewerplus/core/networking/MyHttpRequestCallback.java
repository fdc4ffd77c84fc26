/*
 * Base callback for HTTP request stages whose six hooks all have empty bodies, so a subclass
 * overrides only the stages it needs.
 */
package com.selsaria.viewerplus.core.networking;

public abstract class MyHttpRequestCallback {
	public void onRequestSuccess(MyHttpResponse httpResponse) {};
	public void onRequestError(MyHttpResponse httpResponse) {};
	public void onRequestStart(MyHttpRequest httpRequest) {};
	public void onRequestFinish(MyHttpResponse httpResponse) {};
	public void onBeforeFinish(MyHttpResponse httpResponse) {};
	public void onBeforeStart(MyHttpRequest httpRequest) {};
}
