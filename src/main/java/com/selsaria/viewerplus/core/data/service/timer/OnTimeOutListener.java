/*
 * Callback DownloadTimer calls when its countdown ends without a pending update.
 */
package com.selsaria.viewerplus.core.data.service.timer;

public interface OnTimeOutListener {
    void onTimeOut();
}
