/*
 * Mutable record of one issue id and four byte counters, passed through ICatalog.getIssueData and
 * setIssueData.
 */
package com.selsaria.viewerplus.core.data.catalog;

public class IssueData {
	public long issueId = 0;
	public long totalLength = 0;
	public long pagesLength = 0;
	public long downloadedBytes = 0;
	public long pagesDownloadedBytes = 0;
	
	@Override
	public String toString(){
		// Integer division truncates, so 1572864 bytes prints as 1Mb and anything under 1048576
		// prints 0Mb.
		return "issueId:"+this.issueId+" -totalLength:"+this.totalLength/1024/1024 + "Mb -downloadedBytes:"+this.downloadedBytes/1024/1024 +"Mb -pagesLength:"+ this.pagesLength/1024/1024 + "Mb -pagesDownloadedBytes:"+ this.pagesDownloadedBytes/1024/1024 +"Mb";
	}

}
