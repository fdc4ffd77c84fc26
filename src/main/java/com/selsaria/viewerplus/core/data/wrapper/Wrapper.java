package com.selsaria.viewerplus.core.data.wrapper;

import java.util.Map;

public interface Wrapper {
    /**
     * Returns the wrapped properties as a map
     *
     * @return The wrapped properties
     */
    public abstract Map<String, Object> unwrap();
}
