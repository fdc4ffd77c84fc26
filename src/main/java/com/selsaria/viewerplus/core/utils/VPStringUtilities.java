package com.selsaria.viewerplus.core.utils;

public class VPStringUtilities {
	
	/**
	 * Anything Double.parseDouble accepts counts, such as "NaN", "Infinity", "1e5" or surrounding
	 * spaces; null returns false.
	 */
	public static boolean isNumeric(final String string) {
		
		boolean isNumeric = false;
		
		try {
			Double.parseDouble(string);
			isNumeric = true;
		} catch (NumberFormatException | NullPointerException e) {
			// NOP
		}
		return isNumeric;
	}


    /**
     * Check if string is not null and longer or equal mustBeLonger param
     */
    public static boolean checkString(String text, int mustBeLonger) {
        // The bound is inclusive: with mustBeLonger 3, "abc" passes and "ab" fails; a zero or
        // negative bound accepts any non-null text.
        if(text != null && text.length() >= mustBeLonger) {
            return true;
        }
        return false;
    }
}
