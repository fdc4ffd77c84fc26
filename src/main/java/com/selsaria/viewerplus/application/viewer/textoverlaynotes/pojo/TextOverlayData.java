package com.selsaria.viewerplus.application.viewer.textoverlaynotes.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;

import java.io.IOException;

/**
 * Data of a text overlay note, stored as JSON in the note's data. Width and height are fractions
 * of the page size; the colours are ARGB ints and the font size is in sp.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TextOverlayData {

	private static final Logger log = LoggerFactory.getLogger(TextOverlayData.class);

	/**
	 * One mapper serves every note; an ObjectMapper can be shared across threads once it is
	 * configured.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * The public fields are the JSON keys, so renaming one makes stored notes parse with that
	 * field at its default.
	 */
	public String text;
	public float width;
	public float height;
	public int backgroundColor;
	public int fontColor;
	public float fontSize;

	/**
	 * For Jackson only.
	 */
	private TextOverlayData() {
	}

	public TextOverlayData(String text, float width, float height, int backgroundColor,
			int fontColor, float fontSize) {
		this.text = text;
		this.width = width;
		this.height = height;
		this.backgroundColor = backgroundColor;
		this.fontColor = fontColor;
		this.fontSize = fontSize;
	}

	/**
	 * Reads what {@link #toJsonString()} writes. Returns null for null or malformed data.
	 */
	public static TextOverlayData parseData(String data) {
		if (data == null) {
			return null;
		}
		try {
			// Keys missing from the data leave their fields at 0 or null, and unknown keys are
			// ignored.
			return mapper.readValue(data, TextOverlayData.class);
		} catch (IOException e) {
			log.error("Cannot parse text overlay data: " + data, e);
			return null;
		}
	}

	public String toJsonString() {
		try {
			return mapper.writeValueAsString(this);
		} catch (IOException e) {
			log.error("Cannot write text overlay data", e);
			// Callers get null rather than an exception.
			return null;
		}
	}
}
