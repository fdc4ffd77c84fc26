/*
 * One view space entry of magazine, issue and page strings, where a null field acts as a wildcard
 * when match compares two entries.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IViewSpaceElement;

public class ViewSpaceElement implements IViewSpaceElement {
   
    String magazine = null;
    /**
     * Binds the JSON key issue to this field, whose getter is named getIssueCode rather than
     * getIssue.
     */
    @JsonProperty("issue")
    String issue = null;
    String page = null;
    
    public ViewSpaceElement() {
        
    }
    
    public ViewSpaceElement(String magazine,String issue, String page) {
        this.magazine = magazine;
        this.issue = issue;
        this.page = page;
    }

    @Override
    public String getMagazine() {
        return this.magazine;
    }

    @Override
    public String getIssueCode() {
        return this.issue;
    }

    @Override
    public String getPage() {
        return this.page;
    }

    @Override
    public boolean match(IViewSpaceElement vse) {
        boolean magazineMatch = false;
        boolean issueMatch = false;
        if(vse.getMagazine() == null){
            magazineMatch = true;
        } 
        else
        {
            if(this.magazine == null){
                magazineMatch = true;
            }
            else
            {
                magazineMatch = this.magazine.equals(vse.getMagazine());
            }
        }
        if(vse.getIssueCode() == null){
            issueMatch = true;
        }
        else
        {
            if(this.issue == null){
                issueMatch = true;
            }
            else
            {
                issueMatch = this.issue.equals(vse.getIssueCode());
            }
        }
        
        boolean pageMatch = false;
        if(vse.getPage() == null){
            pageMatch = true;
        } 
        else
        {
            if(this.page == null){
                pageMatch = true;
            }
            else
            {
                pageMatch = this.page.equals(vse.getPage());
            }
        }
        
        return magazineMatch && issueMatch && pageMatch;
    }
    
    @Override
    public String toString(){
        String ret = "{"+"magazine:"+this.magazine+",issue:"+this.issue+",page:"+this.page+"}";
        return ret;
    }
}
