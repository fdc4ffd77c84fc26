/*
 * Read contract for downloadable extras: file-name lists and long values, each keyed by integer
 * and fetched from one untyped argument.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces;

import java.util.List;
import java.util.Map;

public interface IDownloadableExtrasDataSource {
    Map<Integer, List<String>> getAllFiles(Object o);
    Map<Integer, Long> getAllPages(Object o);
}
