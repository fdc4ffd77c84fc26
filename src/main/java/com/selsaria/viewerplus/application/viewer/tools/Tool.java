package com.selsaria.viewerplus.application.viewer.tools;

/**
 * Tool entry with localized name, install path and index file. Fields are package-private so they
 * can be filled by binding.
 */
public class Tool {
	// L'attributo type serve x identificare il tool indipendentemente dalla lingua
	String type;
	ToolName name;
	String path;
	String indexFile;
	
	public String getType() {
		return type;
	}
	public ToolName getName() {
		return name;
	}
	public String getPath() {
		return path;
	}
	public String getIndexFile() {
		return indexFile;
	}		
}
