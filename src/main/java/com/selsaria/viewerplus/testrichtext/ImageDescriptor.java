package com.selsaria.viewerplus.testrichtext;

/**
 * An image of a paragraph. Nothing reads its members yet.
 */
public class ImageDescriptor {

}
