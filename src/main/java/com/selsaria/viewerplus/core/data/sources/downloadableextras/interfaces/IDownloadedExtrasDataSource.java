/*
 * Contract for downloaded extra file records, grouped as integer-keyed string lists: read all,
 * read by two arguments, add, delete, with boolean results for writes.
 */
package com.selsaria.viewerplus.core.data.sources.downloadableextras.interfaces;

import java.util.List;
import java.util.Map;

public interface IDownloadedExtrasDataSource {
    Map<Integer, List<String>> getAllFiles(Object o);
    Map<Integer, List<String>> getFileWhereId(Object o, Object o1);
    boolean addFiles(Object o, Map<Integer, List<String>> map);
    boolean deleteFiles(Object o, Map<Integer, List<String>> map);
}
