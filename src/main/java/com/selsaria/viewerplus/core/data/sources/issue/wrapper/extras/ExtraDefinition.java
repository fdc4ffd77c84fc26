package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.util.ArrayList;

/**
 * Fields in the definition JSON beyond items and icon are ignored rather than rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraDefinition {
	private static final Logger log = LoggerFactory.getLogger(ExtraDefinition.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);
	private ArrayList<ExtraData> items;
	private String icon;

	public ArrayList<ExtraData> getItems() {
		return items;
	}

	public void setItems(ArrayList<ExtraData> items) {
		this.items = items;
	}

    /**
     * This is used to get the first element of the extra definition.
     * @return the first element of the items list, or null if the list is empty
     */
	public ExtraData getFirstItem(){
        // Throws if items was never set, for example when the JSON had no items field.
        if(items.size()>0){
            return items.get(0);
        }
        log.warn("ExtraDefinition first item is null!");
        return null;
    }

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}
}
