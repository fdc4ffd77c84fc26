/*
 * Action attached to a banner or a banner set, holding a type string and a string-to-string
 * definition map.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;

import java.util.HashMap;
import java.util.Map;

public class Action implements IAction {
    
    String type;
    Map<String, String> definition;

    /**
     * Starts from an empty type and an empty HashMap, so a fresh instance returns non-null values
     * from both getters.
     */
    public Action() {
        this.type = "";
        this.definition = new HashMap<String, String>();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Map<String, String> getDefinition() {
        // Returns the stored map itself, so changes a caller makes show up in this action.
        return definition;
    }
    
    @Override
    public String toString() {
        String res = "\ntype: " + this.type + "\ndefinition: " + this.definition + "\n-----------------------------\n";
        return res;
    }
}
