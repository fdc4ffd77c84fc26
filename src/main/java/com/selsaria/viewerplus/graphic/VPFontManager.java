/*
 * Process-wide cache of Typefaces built from every file under the vpfonts asset folder, keyed by
 * file name without .ttf. The first getInstance call loads all fonts with its context; later calls
 * return the same instance and ignore their context.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VPFontManager {
	
	private static VPFontManager fontManager = null;
	
	private Map<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static VPFontManager getInstance(Context context) {
		if(fontManager != null) {
			return fontManager;
		} else {
			fontManager = new VPFontManager(context);
			return fontManager;
		}
	}
	
	private VPFontManager(Context context) {
		AssetManager am = context.getAssets();
		
		String[] list = null;
		
		try {
			list = am.list("vpfonts");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		for(int i = 0;i < list.length; i++) {

			try {
				Typeface fontFace = Typeface.createFromAsset(am, "vpfonts" + "/" + list[i]);
				// For example, Serif.ttf is stored as Serif; replace removes every .ttf in the
				// name.
				fonts.put(list[i].replace(".ttf", ""), fontFace);
			} 
			catch (Exception e) {
				// A file that fails to load is skipped, and the loop goes on with the rest.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null for a name that was not loaded, which callers check before setting the
	 * typeface.
	 */
	public Typeface getTypeFace(String fontString){
		return fonts.get(fontString);
	}

}
