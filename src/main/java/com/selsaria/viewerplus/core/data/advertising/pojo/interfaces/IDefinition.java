/*
 * Getter-only contract pairing a file name with a URI string.
 */
package com.selsaria.viewerplus.core.data.advertising.pojo.interfaces;

public interface IDefinition {

    public abstract String getFileName();

    public abstract String getUri();

}
