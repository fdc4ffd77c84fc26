/*
 * Identifies a location by magazine, issue code and page strings, and can test itself against
 * another element through match.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

public interface IViewSpaceElement {

    public String getMagazine();

    public String getIssueCode();

    public String getPage();

    public boolean match(IViewSpaceElement e);


}
