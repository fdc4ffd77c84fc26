package com.selsaria.viewerplus.application.viewer.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ToolName {
	// mappa l'attributo json "default", parola riservata in Java
	@JsonProperty(value = "default")
	String defaultName;
	
	/**
	 * No-argument constructor so the JSON binder can create the object.
	 */
	ToolName() {
		
	}
	
	public String getDefaultName() {
		return defaultName;
	}
}
