/*
 * Names the three outcomes a download run can report; the runnables and the executor branch on
 * SUCCESS and FAILED.
 */
package com.selsaria.viewerplus.core.data.service.enums;

public enum DownloadResult {
    SUCCESS,
    FAILED,
    INTERRUPTED
}
