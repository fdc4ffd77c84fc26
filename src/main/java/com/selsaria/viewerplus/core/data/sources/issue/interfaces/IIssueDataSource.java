/*
 * Joins seven data-source contracts into one type; identical signatures, such as getPages(Object),
 * merge into one method.
 */
package com.selsaria.viewerplus.core.data.sources.issue.interfaces;

public interface IIssueDataSource extends IViewerDataSource, ISummaryDataSource, IMosaicDataSource, ISliderDataSouce, ISearchDataSource, IExtraDataSource, IRichTextDataSource {

}
