package com.selsaria.viewerplus.viewer;

import android.graphics.Point;

import java.io.File;

/**
 * Asks RenderCore to render a single-page PDF file fitted into an area. The id is the key under
 * which the listener for the result is registered.
 */
public class RenderingRequest {

    /**
     * The id, not the file, selects the listener, so several requests can share one id. Equality
     * is identity.
     */
    private final int id;
    private final File pdf;
    private final Point availableArea;

    public RenderingRequest(int id, File pdf, Point availableArea) {
        this.id = id;
        this.pdf = pdf;
        this.availableArea = availableArea;
    }

    public int getId() {
        return id;
    }

    public File getPdf() {
        return pdf;
    }

    public Point getAvailableArea() {
        return availableArea;
    }
}
