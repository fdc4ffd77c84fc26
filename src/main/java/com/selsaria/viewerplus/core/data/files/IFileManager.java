/*
 * Contract that hands out file-system locations for the app. These include descriptor databases,
 * per-issue directories and files such as pdf pages, rasters, articles, extras, tools, vocal notes
 * and screen captures, and notebook and banner locations. It also unzips archives and keeps
 * per-issue downloaded, previewed and readable flags. Issue and article parameters are typed
 * Object, so the compiler checks nothing about what is passed.
 */
package com.selsaria.viewerplus.core.data.files;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.DeviceType;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;

import java.io.File;

import javax.crypto.CipherInputStream;

public interface IFileManager {
	
	/** unzips the archive into the output folder */
	void unzip(File inputFile, File outputFile);

	/** unzips the archive into the output folder, optionally decrypting it */
	void unzip(File inputFile, File outputFile, boolean encrypted);

	/** the base folder for the application inside the android file system */
	File getBaseFileDir();
	
	/** the base folder for the cache directory inside the android file system */
	File getCacheDir();
	
    File getStagingAreaDescriptorDatabase();
    File getTagsDescriptorDatabase();
    File getApplicationDescriptorDatabase() ;
    /**
     * Both catalog descriptor databases are located by a main sku string, the kind of value
     * ICatalog.getMainSku returns for an appId.
     */
    File getCatalogDescriptorDatabase(String mainSku);
    File getExternalCatalogDescriptorDatabase(String mainSku);
    
    File getUserPhotoDir();
    
    File getIssueDatabasesDir(Object issue);
    File getDatabasesDir();
    File getIssueDir(Object issue);
    boolean deleteIssue(Object issue);
    
    File getIssueExternalDir(Object issue);

    File getIssueExtrasDir(Object issue);
    /**
     * Three flag families follow (downloaded, previewed, readable), each with a check, a setter
     * and a reset that all return boolean.
     */
    boolean isIssueDownloaded(Object issue);
    boolean resetDownloadedFlag(Object issue);
    boolean setDownloadedFlag(Object issue);
    File getDownloadedExtrasDatabase(Object issue);
    File getDownloadableExtrasDatabase(Object issue);
    File getIssueExtrasFile(Object issue, String extraIdentifier);
    File getDigitestReportDir(Object issue);
    File getDigitestReportFile(Object issue, String extraIdentifier);
    File getScreencapturesDir(Object issue);
    File getScreencapturesFile(Object issue, String extraIdentifier);
    File getIssuePdfDir(Object issue);
    File getIssuePdfTempDir(Object issue);
    /**
     * Returns a decrypting stream rather than a File, for pages stored encrypted; getIssuePdfPage
     * gives the plain file path for the same page number.
     */
    CipherInputStream getCipheredIssuePdfPage(Object issue, int page);
    File getIssuePdfPage(Object issue, int page);
    
    // convenience method for creating the padded string of the page number
    String getPaddedPageString(int page);
    
    boolean isIssuePreviewed(Object issue);
    boolean setPreviewDownloadedFlag(Object issue);
    boolean resetPreviewDownloadedFlag(Object issue);
    boolean isIssueReadable(Object issue);
    boolean resetCanReadFlag(Object issue);
    boolean setCanReadFlag(Object issue);
    
    File getIssueToolsDir(Object issue);
    File getIssueToolsFile(Object issue, String toolIdentifier);
    /**
     * Rasters are grouped per table-of-contents item id, while getIssuePageRaster picks one by
     * raster name and page number.
     */
    File getIssueRastersDir(Object issue, String tocItemID);
    File getIssueArticlesDir(Object issue);
    File getIssueArticleFile(Object issue, Object article);
    File getIssuePageRaster(Object issue, String rasterName, int pageNumber);
    File getNotebooksDir();
    /**
     * Unlike the per-issue methods, notebook locations take the issue id as a String instead of an
     * Object issue.
     */
    File getNotebookSubdir(String issueID);
    File getNotebookDescriptorDatabase();
    
    File getRootBannerDir();
    File getBannerDescriptorFile(boolean probability);
    /**
     * The banner file depends on all four inputs, so the same banner can map to different files
     * per orientation and device type.
     */
    File getBannerFile(String appID, IBanner banner,BannerOrientation orientation,DeviceType deviceType);
    
    File getVocalNotesDir(Object issue);
    File getVocalNoteFile(Object issue, String id);
  
    File getIssueTermsDatabase(Object issue);
    File getIssueDescriptorDatabase(Object issue);
}
