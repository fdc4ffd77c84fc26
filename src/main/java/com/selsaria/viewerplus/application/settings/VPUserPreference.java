/*
 * Stores and reads the language chosen for app contents in a private SharedPreferences file,
 * saving only the language code. When reading, the saved user choice overrides the configured
 * default, which overrides DEFAULT.
 */
package com.selsaria.viewerplus.application.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsaria.viewerplus.core.VPApplication;

public class VPUserPreference {

	private static final String PREFS_LANGUAGE = "vpLanguage";
	private static final String PREFS_KEY_LANGUAGE_CODE = "vpLanguageCode";

	/**
	 * Save the selected language for the app contents
	 */
	public static boolean saveContentsLanguage(final Context context, final VPLanguage userLang) {
		// A null language writes nothing and returns false; otherwise the result is that of
		// commit, which writes synchronously.
		boolean success = false;
		if(userLang != null) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_KEY_LANGUAGE_CODE, userLang.getCode());
			success = editor.commit();
		}
		return success;
	}

	/**
	 * Return the language for the app contents
	 */
	public static VPLanguage getContentsLanguage(final Context context) {
		// Precedence example: configuration "en" with a saved "it" gives ITALIAN; configuration
		// "en" with nothing saved gives ENGLISH; neither set gives DEFAULT.
		VPLanguage savedLanguage = VPLanguage.DEFAULT;

		//Check for default in configuration
		String defaultLangInConfig = VPApplication.getInstance().getVPConfiguration().getContentsLocalizationDefault();
		
		if(defaultLangInConfig != null) {
			savedLanguage = VPLanguage.valueFromCode(defaultLangInConfig);
		}

		//Check for saved in user preference
		SharedPreferences prefs = context.getSharedPreferences(PREFS_LANGUAGE, Context.MODE_PRIVATE);
		String savedLanguageCode = prefs.getString(PREFS_KEY_LANGUAGE_CODE, null);

		if(savedLanguageCode != null) {
			savedLanguage = VPLanguage.valueFromCode(savedLanguageCode);
		}
		return savedLanguage;
	}

	/**
	 * Enum to store available languages
	 */
	public static enum VPLanguage {
		DEFAULT("default", "Default"),
		ITALIAN("it", "Italiano"), 
		ENGLISH("en", "English"),
		FRENCH("fr", "Fran\u00e7ais"), 
		SPANISH("es", "Espa\u00f1ol"), 
		GERMAN("de", "Deutsch"), 
		PORTUGUESE("pt", "Portugu\u00eas"), 
		RUSSIAN("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"), 
		TURKISH("tr", "T\u00fcrk\u00e7e"), 
		CHINESE("zh", "\u4e2d\u6587");

		private final String mCode;
		private final String mDescription;

		private VPLanguage(String code, String description) {
			this.mCode = code;
			this.mDescription = description;
		}

		public String getCode() {
			return mCode;
		}

		public String getDescription() {
			return mDescription;
		}

		/**
		 * Linear scan over the constants comparing codes; returns null when no code matches,
		 * including for a null argument, so getContentsLanguage can return null for an unknown
		 * configured or saved code.
		 */
		public static VPLanguage valueFromCode(final String codeValue) {
			VPLanguage result = null;

			final VPLanguage[] values = VPLanguage.values();

			for (VPLanguage value : values) {
				if (value.mCode.equals(codeValue)) {
					result = value;
					break;
				}
			}
			return result;
		}

		/**
		 * Returns the display name rather than the constant name, so lists and adapters show it
		 * directly.
		 */
		@Override
		public String toString() {
			return mDescription;
		}
	}
}
