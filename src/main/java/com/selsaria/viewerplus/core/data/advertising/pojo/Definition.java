/*
 * Banner content location: a base URI, read through getUri, and a file name, both null until
 * filled in.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo;

import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IDefinition;

public class Definition implements IDefinition {

    private  String baseURI = null;
    private  String fileName = null;
    
    public Definition() {
        
    }
    
    @Override
    public String getUri() {
        return this.baseURI;
    }
    
    @Override
    public String getFileName() {
        return this.fileName;
    }

}
