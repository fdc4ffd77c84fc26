/*
 * Combines the seven data-source contracts into one type without adding any methods.
 */
package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

public interface IApplicationUtilsDataSource extends IBinderDataSource, IBookmarkDataSource, IPurchaseDataSource,
        IMarkerDataSource, INoteDataSource, IScreenCaptureDataSource, IDigitestDataSource {

}
