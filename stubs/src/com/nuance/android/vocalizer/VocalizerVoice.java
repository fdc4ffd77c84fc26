/*
 * Stand-in for the Nuance Vocalizer TTS engine (no registry serves it): a voice for one language,
 * named by the three-letter code TtsView looks for (iti, eng, frf, spe; else the ISO 639-2 code).
 */
package com.nuance.android.vocalizer;

import java.util.Locale;

public class VocalizerVoice {

    private final Locale locale;

    VocalizerVoice(Locale locale) {
        this.locale = locale;
    }

    Locale getLocale() {
        return locale;
    }

    public String getLanguageTLW() {
        String language = locale.getLanguage();
        if (language.equals("it")) {
            return "iti";
        } else if (language.equals("en")) {
            return "eng";
        } else if (language.equals("fr")) {
            return "frf";
        } else if (language.equals("es")) {
            return "spe";
        }
        return locale.getISO3Language();
    }
}
