/*
 * Reading-settings panel that inflates its option layout, restores font size, family, style and
 * colors from private shared preferences, and reports each change to a pluggable Controller. Taps
 * on the family, style and day/night views go straight to setters, which update the selection
 * state and the current value and then notify the controller. Font size goes through the radio
 * group: the plus and minus buttons move the current level and click the matching radio child, and
 * the check-change listener maps that child's index back to a level and calls setFontSize. toggle
 * shows or hides the panel, and closing it writes all current values back to preferences.
 */
package com.selsaria.viewerplus.application.richtext.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

public class RichTextSettingsPopup extends LinearLayout {
	private static final Logger log = LoggerFactory.getLogger(RichTextSettingsPopup.class);

	/**
	 * Each family carries a string exposed by getValue; persistence stores the constant name
	 * instead, so changing these strings does not affect saved preferences.
	 */
	public static enum FontFamily {
		SANS_SERIF("helvetica"), SERIF("garamond"), EASY_READING("easyReading");

		String value;

		FontFamily(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	/**
	 * The ordinal order must match the order of the radio group's children, because
	 * setCheckedAtPosition and getPositionForId convert between them purely by index.
	 */
	public static enum FontSizeLevel {
		A(70), B(80), C(90), D(100), E(110), F(120), G(140);
		
		int zoomLevel;

		FontSizeLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}
		
		/**
		 * Steps one constant down and stays put at the first: D (ordinal 3, zoom 100) gives C
		 * (90), while A stays A.
		 */
		public static FontSizeLevel decrease(FontSizeLevel fontSizeLevel) {
			final int currentOrdinal = fontSizeLevel.ordinal();
			return currentOrdinal >= 1 ? values()[currentOrdinal - 1] : fontSizeLevel;
		}
		/**
		 * Steps one constant up and stays put at the last: F (120) gives G (140), and G stays G.
		 */
		public static FontSizeLevel increase(FontSizeLevel fontSizeLevel) {
			final int currentOrdinal = fontSizeLevel.ordinal();
			return currentOrdinal < values().length - 1 ? values()[currentOrdinal + 1] : fontSizeLevel;
		}
		
		/**
		 * get the zoom level of this font size level
		 * @return zoom in percent
		 */
		public int getZoomLevel() {			
			return zoomLevel;
		}
	}

	public static enum FontStyle {
		NORMAL, LOWERCASE, UPPERCASE
	}

	public interface Controller {
		void onFontSizeChanged(FontSizeLevel level);

		void onFontFamilyChanged(FontFamily family);

		void onFontStyleChanged(FontStyle style);

		void onFontAndBackgroundColorChange(String fontColor, String backgroundColor);

		void onOpened();

		void onClosed();
	}

	/**
	 * Keys inside the PREFS_RICHTEXT_OPTIONS file; the enum settings are stored under them as
	 * constant names.
	 */
	private static final String PREF_FONT_SIZE_LEVEL = "font_size_level";
	private static final String PREF_FONT_FAMILY = "font_family";
	private static final String PREF_FONT_STYLE = "font_style";
	private static final String PREF_FONT_COLOR = "font_color";
	private static final String PREF_BACKGROUND_COLOR = "background_color";
	private static final String PREFS_RICHTEXT_OPTIONS = "richtext_txt_opt_prefs";

	private static final FontSizeLevel DEFAULT_FONT_SIZE_LEVEL = FontSizeLevel.D;
	private static final FontFamily DEFAULT_FONT_FAMILY = FontFamily.EASY_READING;
	private static final FontStyle DEFAULT_FONT_STYLE = FontStyle.NORMAL;

	/**
	 * Hex color strings; these defaults are the same black-on-white pair that setDayMode applies.
	 */
	private static final String DEFAULT_FONT_COLOR = "#000000";
	private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";

	// Container for the option views
	private LinearLayout mainContainerOptions;

	// Font Size
	private RadioGroup fontSizeRadioGroup;
	private ImageButton decreaseFont;
	private ImageButton increaseFont;
	private FontSizeLevel mCurrentFontSizeLevel = DEFAULT_FONT_SIZE_LEVEL;
	// Font Family
	private TextView fontSansSerif;
	private TextView fontSerif;
	private TextView fontEasyReading;
	private FontFamily mCurrentFontFamily = DEFAULT_FONT_FAMILY;
	// Font Style
	private TextView styleNormal;
	private TextView styleUpperCase;
	private TextView styleLowerCase;
	private FontStyle mCurrentFontStyle = DEFAULT_FONT_STYLE;

	// Font color & background color
	private TextView mDayMode;
	private TextView mNightMode;

	private String mCurrentFontColor = DEFAULT_FONT_COLOR;
	private String mCurrentBackgroundColor = DEFAULT_BACKGROUND_COLOR;

	/**
	 * Starts as the no-op controller installed in init, so every setter can call it without a null
	 * check; a controller passed to setController must also be non-null.
	 */
	private Controller mController;

	/**
	 * Only open and close change this flag, so toggle treats the panel as closed until the first
	 * open, whatever the view's visibility is at inflation.
	 */
	private boolean mIsOpened = false;

	public RichTextSettingsPopup(Context context) {
		super(context);

		init(context);
	}

	public RichTextSettingsPopup(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public RichTextSettingsPopup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/**
	 * The views must be looked up before loadPreferences and initUI, because initUI pushes the
	 * loaded values into them. The callbacks fired during that first sync reach the no-op
	 * controller, since setController can only run after the constructor returns.
	 */
	public void init(Context context) {
		inflate(context, R.layout.view_richtext_options, this);

		mainContainerOptions = (LinearLayout) findViewById(R.id.container_richtext_options);

		fontSizeRadioGroup = (RadioGroup) findViewById(R.id.font_size_radio_group);
		decreaseFont = (ImageButton) findViewById(R.id.richtext_font_size_decrease);
		increaseFont = (ImageButton) findViewById(R.id.richtext_font_size_increase);
		fontSansSerif = (TextView) findViewById(R.id.text_option_font_sans_serif);
		fontSerif = (TextView) findViewById(R.id.text_option_font_serif);
		fontEasyReading = (TextView) findViewById(R.id.text_option_font_easyreading);
		styleNormal = (TextView) findViewById(R.id.text_option_font_normal);
		styleLowerCase = (TextView) findViewById(R.id.text_option_font_lowercase_normal);
		styleUpperCase = (TextView) findViewById(R.id.text_option_font_uppercase);

		mDayMode = (TextView) findViewById(R.id.text_option_day_mode);
		mNightMode = (TextView) findViewById(R.id.text_option_night_mode);

		setController(new Controller() {

			@Override
			public void onClosed() {
				// do nothing
			}

			@Override
			public void onOpened() {
				// do nothing
			}

			@Override
			public void onFontSizeChanged(FontSizeLevel level) {
				// do nothing
			}

			@Override
			public void onFontFamilyChanged(FontFamily family) {
				// do nothing
			}

			@Override
			public void onFontStyleChanged(FontStyle style) {
				// do nothing
			}

			@Override
			public void onFontAndBackgroundColorChange(String fontColor, String backgroundColor) {
				// do nothing
			}
		});

		loadPreferences();

		initUI();

	}

	private void initUI() {
		// Applies the loaded values to the views; the controller calls made here go to the no-op
		// controller.
		setFontSize(mCurrentFontSizeLevel);
		setFontStyle(mCurrentFontStyle);
		setFontFamily(mCurrentFontFamily);
		
		// Checks the radio child for the loaded level; the check-change listener is registered
		// further down, so this does not re-enter setFontSize.
		setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());

		// A tap on the container itself closes the panel, which also saves preferences.
		mainContainerOptions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		fontSansSerif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFontFamily(FontFamily.SANS_SERIF);
			}
		});

		fontSerif.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFontFamily(FontFamily.SERIF);
			}
		});

		fontEasyReading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFontFamily(FontFamily.EASY_READING);
			}
		});
		styleUpperCase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFontStyle(FontStyle.UPPERCASE);
			}
		});

		styleLowerCase.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFontStyle(FontStyle.LOWERCASE);
			}
		});

		styleNormal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFontStyle(FontStyle.NORMAL);
			}
		});

		// This is the only path that turns a radio check into setFontSize; for example, checking
		// the child at index 4 sets E, with zoom 110.
		fontSizeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int position = getPositionForId(checkedId);
				final FontSizeLevel levelToSet = FontSizeLevel.values()[position]; 
				log.debug("onCheckedChanged - level to set "+levelToSet);
				setFontSize(levelToSet);
			}
		});

		increaseFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increaseFontSize();
			}
		});

		decreaseFont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decreaseFontSize();
			}
		});

		// Font color / background color
		if (mNightMode != null) {
			mNightMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setNightMode();
				}
			});
		}
		if (mDayMode != null) {
			mDayMode.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setDayMode();
				}
			});
		}
	}

	private void loadPreferences() {
		// Mode 0 is Context.MODE_PRIVATE. Missing keys fall back to the defaults, but a stored
		// enum string that matches no constant makes valueOf throw IllegalArgumentException.
		SharedPreferences prefs = VPApplication.getInstance().getSharedPreferences(PREFS_RICHTEXT_OPTIONS, 0);
		this.mCurrentFontSizeLevel = FontSizeLevel.valueOf(prefs.getString(PREF_FONT_SIZE_LEVEL, DEFAULT_FONT_SIZE_LEVEL.toString()));
		this.mCurrentFontFamily = FontFamily.valueOf(prefs.getString(PREF_FONT_FAMILY, DEFAULT_FONT_FAMILY.toString()));
		this.mCurrentFontStyle = FontStyle.valueOf(prefs.getString(PREF_FONT_STYLE, DEFAULT_FONT_STYLE.toString()));
		this.mCurrentFontColor = prefs.getString(PREF_FONT_COLOR, DEFAULT_FONT_COLOR);
		this.mCurrentBackgroundColor = prefs.getString(PREF_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR);

		log.debug("Preferences loaded: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - " + mCurrentFontStyle);
	}

	public void savePreferences() {
		SharedPreferences.Editor editor =VPApplication.getInstance().getSharedPreferences(PREFS_RICHTEXT_OPTIONS, 0).edit();

		editor.putString(PREF_FONT_SIZE_LEVEL, this.mCurrentFontSizeLevel.toString());
		editor.putString(PREF_FONT_FAMILY, this.mCurrentFontFamily.toString());
		editor.putString(PREF_FONT_STYLE, this.mCurrentFontStyle.toString());
		editor.putString(PREF_FONT_COLOR, this.mCurrentFontColor);
		editor.putString(PREF_BACKGROUND_COLOR, this.mCurrentBackgroundColor);

		// commit writes synchronously; its boolean result is not checked.
		editor.commit();

		log.debug("Preferences saved: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - " + mCurrentFontStyle);
	}

	public FontFamily getFontFamily() {
		return mCurrentFontFamily;
	}

	public FontStyle getFontStyle() {
		return mCurrentFontStyle;
	}

	public FontSizeLevel getFontSizeLevel() {
		return mCurrentFontSizeLevel;
	}

	public String getFontColor() {
		return mCurrentFontColor;
	}

	public String getBackgroundColor() {
		return mCurrentBackgroundColor;
	}

	/**
	 * Keeps exactly one of the three style views selected, records the style, then notifies the
	 * controller.
	 */
	protected void setFontStyle(FontStyle style) {
		log.debug("setFontStyle: " + style);
		switch (style) {
		case NORMAL:
			styleNormal.setSelected(true);
			styleLowerCase.setSelected(false);
			styleUpperCase.setSelected(false);
			break;
		case LOWERCASE:
			styleLowerCase.setSelected(true);
			styleNormal.setSelected(false);
			styleUpperCase.setSelected(false);
			break;
		case UPPERCASE:
			styleUpperCase.setSelected(true);
			styleNormal.setSelected(false);
			styleLowerCase.setSelected(false);
			break;
		}

		mCurrentFontStyle = style;
		mController.onFontStyleChanged(mCurrentFontStyle);
	}

	/**
	 * Keeps exactly one of the three family views selected, records the family, then notifies the
	 * controller.
	 */
	protected void setFontFamily(FontFamily family) {
		log.debug("setFontFamily: " + family);
		switch (family) {
		case SANS_SERIF:
			fontSansSerif.setSelected(true);
			fontSerif.setSelected(false);
			fontEasyReading.setSelected(false);
			break;
		case SERIF:
			fontSerif.setSelected(true);
			fontSansSerif.setSelected(false);
			fontEasyReading.setSelected(false);
			break;
		case EASY_READING:
			fontEasyReading.setSelected(true);
			fontSerif.setSelected(false);
			fontSansSerif.setSelected(false);
			break;
		}

		mCurrentFontFamily = family;
		mController.onFontFamilyChanged(mCurrentFontFamily);
	}

	/**
	 * Records the level and notifies the controller without moving the radio check. The buttons
	 * keep the UI in step by going through setCheckedAtPosition, which reaches this method through
	 * the listener.
	 */
	protected void setFontSize(FontSizeLevel level) {
		log.debug("setFontSize: " + level);
		
		mCurrentFontSizeLevel = level;
		
		mController.onFontSizeChanged(mCurrentFontSizeLevel);
	}
	
	
	
	/**
	 * Moves the level, then clicks the matching radio child so that the listener calls setFontSize
	 * and the controller is told. At G the level does not change and that child is already
	 * checked, so the click causes no check change and the controller is not called.
	 */
	protected void increaseFontSize() {
		mCurrentFontSizeLevel = FontSizeLevel.increase(mCurrentFontSizeLevel);
		log.debug("increased to "+mCurrentFontSizeLevel);
		setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());
	}

	/**
	 * Mirror of increaseFontSize; at A nothing changes and the controller is not called.
	 */
	protected void decreaseFontSize() {
		mCurrentFontSizeLevel = FontSizeLevel.decrease(mCurrentFontSizeLevel);
		log.debug("decreased to "+mCurrentFontSizeLevel);
		setCheckedAtPosition(mCurrentFontSizeLevel.ordinal());
	}
	/**
	 * The index must be a valid child index. performClick on a radio child checks it, and the
	 * group's listener then fires if the check changed.
	 */
	protected void setCheckedAtPosition(int index) {
		fontSizeRadioGroup.getChildAt(index).performClick();		
	}
	/**
	 * Resolves the checked id to its position among the group's direct children; indexOfChild
	 * returns -1 when the view is not found.
	 */
	protected int getPositionForId(int id) {
		View view = fontSizeRadioGroup.findViewById(id);
		int index = fontSizeRadioGroup.indexOfChild(view);
		return index;
	}

	/**
	 * Restores the default black-on-white pair; the controller is notified before the selection
	 * highlight moves to the day view.
	 */
	protected void setDayMode() {
		log.debug("setDayMode");

		mCurrentBackgroundColor = DEFAULT_BACKGROUND_COLOR;
		mCurrentFontColor = DEFAULT_FONT_COLOR;

		mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);
		mDayMode.setSelected(true);
		mNightMode.setSelected(false);
	}

	/**
	 * Applies the inverse pair, white text on black, then highlights the night view.
	 */
	protected void setNightMode() {
		log.debug("setNightMode");

		mCurrentBackgroundColor = "#000000";
		mCurrentFontColor = "#FFFFFF";

		mController.onFontAndBackgroundColorChange(mCurrentFontColor, mCurrentBackgroundColor);
		mDayMode.setSelected(false);
		mNightMode.setSelected(true);
	}

	/**
	 * Decides by mIsOpened, not by the current visibility.
	 */
	public void toggle() {
		if (mIsOpened) {
			close();
		} else {
			open();
		}
	}

	/**
	 * Reached from toggle and from a tap on the options container. Preferences are saved only
	 * here, so changes made while the panel is open persist once it closes.
	 */
	private void close() {
		setVisibility(View.GONE);
		mIsOpened = false;
		mController.onClosed();

		savePreferences();
	}

	private void open() {
		setVisibility(View.VISIBLE);
		mIsOpened = true;
		mController.onOpened();
	}

	/**
	 * Replaces the no-op controller set in init; values applied earlier during init are not
	 * replayed to the new controller, so callers read them through the getters.
	 */
	public void setController(Controller controller) {
		this.mController = controller;
	}

	public Controller getController() {
		return mController;
	}
}
