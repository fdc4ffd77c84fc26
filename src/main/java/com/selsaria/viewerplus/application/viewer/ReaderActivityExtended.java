/*
 * Subclass of ReaderActivity that adds no members of its own.
 */
package com.selsaria.viewerplus.application.viewer;

import com.selsaria.viewerplus.viewer.ReaderActivity;

public class ReaderActivityExtended extends ReaderActivity {
}
