/*
 * Single-method generic listener that receives one result of type T.
 */
package com.selsaria.viewerplus.core.data.ws.interfaces;

public interface OnPostExecuteCallback<T> {

	public void onPostExecute(T webServiceEntrance);

}
