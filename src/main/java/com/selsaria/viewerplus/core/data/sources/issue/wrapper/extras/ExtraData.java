/*
 * Holds one item of an extra's definition as a plain Jackson bean: ExtraDefinitionParser reads a
 * definition's JSON into an ExtraDefinition, and each element of its items array becomes one of
 * these through the public setters. Unknown JSON keys are ignored, and keys missing from the JSON
 * leave the Java defaults in place: null for the strings, 0 for id and false for the flags.
 */
package com.selsaria.viewerplus.core.data.sources.issue.wrapper.extras;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtraData {
    private long id;
    private String fileZip;
    private String caption;
    private String fileName;
    private String text;
    private String baseUri;
    private String indexFile;
    private boolean serverContent;
    private boolean stopOnPageFlip;
    private boolean isAsset;
    private String fragment;
    private String filePath;

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getFileZip() {
        return fileZip;
    }

    public void setFileZip(String fileZip) {
        this.fileZip = fileZip;
    }

    public String getIndexFile() {
        return indexFile;
    }

    public void setIndexFile(String indexFile) {
        this.indexFile = indexFile;
    }

    /**
     * Bound to the JSON key serverContent, taken from the setter's name rather than from the
     * parameter's name.
     */
    public void setServerContent(boolean isServerContent) {
        serverContent = isServerContent;
    }

    public boolean isServerContent() {
        return serverContent;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setStopOnPageFlip(boolean stopOnFlip) {
        stopOnPageFlip = stopOnFlip;
    }

    public boolean isStopOnPageFlip() {
        return stopOnPageFlip;
    }

    /**
     * Jackson names a setter's property by dropping "set", so this one binds the JSON key isAsset;
     * the isAsset() getter would by itself name the property asset.
     */
    public void setIsAsset(boolean isAsset) {
        this.isAsset = isAsset;
    }

    public boolean isAsset() {
        return isAsset;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setFragment(String fragment) {
        this.fragment = fragment;
    }

    public String getFragment() {
        return fragment;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
