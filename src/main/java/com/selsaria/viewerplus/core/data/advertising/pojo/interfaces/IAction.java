/*
 * Contract for an action given as a type string plus a string-to-string definition map.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

import java.util.Map;

public interface IAction {

    String getType();

    Map<String,String> getDefinition();
}
