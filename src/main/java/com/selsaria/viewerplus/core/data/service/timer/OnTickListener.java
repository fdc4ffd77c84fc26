/*
 * Callback with no arguments that DownloadTimer calls on every countdown tick.
 */
package com.selsaria.viewerplus.core.data.service.timer;

public interface OnTickListener {
    void onTick();
}
