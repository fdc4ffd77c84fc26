/*
 * Builds a horizontal toolbar of drawing-tool buttons for two modes, marker and pen, and keeps the
 * chosen color, thickness and straight-line (manhattan) setting in fields that other code reads
 * through the getters. Which tools appear is fixed once at construction from configuration flags.
 * setMode must run before the buttons exist or before getSelectedAlpha and getPaintCap are used,
 * because mode stays null until then; it clears the children, loads that mode's saved settings
 * from SharedPreferences and rebuilds every button and popup. Each popup button toggles its
 * selected state and opens a popup, a popup choice updates the shared fields and the button icon,
 * and dismissing the popup clears the selection again. savePreferences writes the current fields
 * back under the keys of the current mode.
 */
package com.selsaria.viewerplus.viewer.marker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.popup.menu.VPMenuEntry;
import com.selsaria.viewerplus.ui.popup.menu.VPMenuItem;
import com.selsaria.viewerplus.ui.popup.menu.VPPopupMenu;
import com.selsaria.viewerplus.ui.toolbar.ToolbarButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VPMarkerToolbar extends LinearLayout {
	/**
	 * Name of the SharedPreferences file, which holds the marker keys below and the separate pen
	 * keys.
	 */
	public static final String PREFERENCES = "marker_widget";
	public static final String COLOR_PREF = "color";
	public static final String THICKNESS_PREF = "thickness";
	public static final String MANHATTAN_PREF = "manhattan";
	/**
	 * Marker-mode defaults, keyed by the same strings used in the preferences file. Values are
	 * enum constant names so they round-trip through valueOf in initPreferences, and the manhattan
	 * flag is stored as the text "false" or "true".
	 */
	private static final Map<String, String> markerPrefs = new HashMap<String, String>();
	static {
		markerPrefs.put(COLOR_PREF, MarkerColor.YELLOW.toString());
		markerPrefs.put(THICKNESS_PREF, Thickness.NORMAL.toString());
		markerPrefs.put(MANHATTAN_PREF, String.valueOf(false).toString());

	}

	/**
	 * Pen mode has its own keys, so switching modes never overwrites the other mode's saved
	 * choices.
	 */
	public static final String COLOR_PEN_PREF = "color_pen";
	public static final String THICKNESS_PEN_PREF = "thickness_pen";
	public static final String MANHATTAN_PEN_PREF = "manhattan_pen";
	/**
	 * Pen-mode defaults: BLUE, NORMAL_PEN and free lines.
	 */
	private static final Map<String, String> penPrefs = new HashMap<String, String>();
	static {
		penPrefs.put(COLOR_PEN_PREF, MarkerColor.BLUE.toString());
		penPrefs.put(THICKNESS_PEN_PREF, Thickness.NORMAL_PEN.toString());
		penPrefs.put(MANHATTAN_PEN_PREF, String.valueOf(false).toString());
	}

	private static final Logger log = LoggerFactory.getLogger(VPMarkerToolbar.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

	/**
	 * Returned by getSelectedAlpha: marker strokes are drawn at 130 of 255, so they are partly
	 * see-through, while pen strokes are fully opaque.
	 */
	public static final int MARKER_ALPHA = 130;
	public static final int PEN_ALPHA = 255;
	public static final int DEFAULT_ALPHA = 255;

	/**
	 * Called by the tablet-only save button.
	 */
	public interface OnDoneClickListener {
		public void onDone();
	}

	/**
	 * The declaration order is relied on: color popup entries use ordinal() as their item id, and
	 * the selection handler maps ids 0 to 7 back to constants in exactly this order, so reordering
	 * or inserting constants changes which color a tap selects.
	 */
	public enum MarkerColor {
		RED(0xFF0000), BLUE(0x38AEE8), GREEN(0x31DB41), YELLOW(0xFFFFFF00), BLACK(0xFF000000), DARK_BLUE(0x2C349B), DARK_GREEN(0x15721E), PINK(
				0xEE4598);

		private int value;

		MarkerColor(int color) {
			value = color;
		}

		public int getColor() {
			return value;
		}
	}

	/**
	 * Ordinals matter here too: the thickness popup uses ordinal() as item id, so the marker
	 * widths are ids 0 to 2 and the pen widths ids 3 to 5, and the handler decodes ids by that
	 * position.
	 */
	public enum Thickness {
		THIN(8), NORMAL(12), THICK(16), THIN_PEN(2), NORMAL_PEN(3), THICK_PEN(4);

		float value;

		Thickness(float value) {
			this.value = value;
		}

		public float getThickness() {
			return value;
		}
	}

	/**
	 * Chooses the preference keys, the popup entries, the icons, the alpha and the stroke cap.
	 */
	public enum MarkerMode {
		MARKER, PEN
	}

	/**
	 * Stays null until setMode runs initPreferences; initMarker switches on it, so no buttons can
	 * be built before then.
	 */
	private MarkerColor selectedColor;

	public MarkerColor getSelectedColor() {
		return selectedColor;
	}

	/**
	 * The NORMAL start value is replaced by the saved or default thickness when setMode runs.
	 */
	private Thickness selectedThickness = Thickness.NORMAL;
	private boolean manhattanMode = false;
	/**
	 * Mirrors the selected state of the delete-single button; it is cleared on each mode change
	 * and whenever another tool is tapped.
	 */
	private boolean deleteActive = false;

	private VPMarkerWidget manhattanModeTool;
	/**
	 * Each popup is recreated by setMode when its feature flag is on; it stays null when the flag
	 * is off, and then its button is never added either.
	 */
	public VPPopupMenu manhattanModePopup;

	private VPMarkerWidget selectColorTool;
	public VPPopupMenu selectColorPopup;

	private VPMarkerWidget selectThicknessTool;
	public VPPopupMenu selectThicknessPopup;

	private VPMarkerWidget deleteModeTool;

	private VPMarkerWidget deleteAllTool;
	public VPPopupMenu deleteAllPopup;

	private ToolbarButton saveButton;

	/**
	 * The four flags below are read once in init, so a later configuration change does not alter
	 * an existing toolbar.
	 */
	protected VPConfiguration config;
	private boolean manhattanModeEnabled;
	private boolean colorsEnabled;
	private boolean thicknessEnabled;
	private boolean deleteSinglePathEnabled;

	private MarkerMode mode;
	/**
	 * Set through setOnDeleteAllClickListener and invoked only after the delete-all popup entry is
	 * chosen.
	 */
	View.OnClickListener onDeleteAllClickListener;

	private OnDoneClickListener onDoneClickListener;
	private Context context;

	public VPMarkerToolbar(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public VPMarkerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * Reads the feature flags, sets a wrap-content width with the height taken from the
	 * toolbar_size dimension, and creates the delete-all button. That button is created only here
	 * and reused across mode changes, so initMarker re-sets its listener and icon on each call,
	 * while every other button is created fresh there.
	 */
	private void init() {
		config = VPApplication.getInstance().getVPConfiguration();
		manhattanModeEnabled = config.getValueForKey("marker.enableManhattanMode").boolValue();
		colorsEnabled = config.getValueForKey("marker.enableColors").boolValue();
		thicknessEnabled = config.getValueForKey("marker.enableThickness").boolValue();
		deleteSinglePathEnabled = config.getValueForKey("marker.enableDeleteSinglePath").boolValue();

		log.debug("manhattanModeEnabled: " + manhattanModeEnabled);
		log.debug("colorsEnabled: " + colorsEnabled);
		log.debug("thicknessEnabled: " + thicknessEnabled);
		log.debug("deleteSinglePathEnabled: " + deleteSinglePathEnabled);

		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				getResources().getDimensionPixelSize(R.dimen.toolbar_size)));
		setGravity(Gravity.CENTER_VERTICAL);

		deleteAllTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_marker_delete_all, -1, -1, -1);
		deleteAllTool.setBackgroundColor(context.getResources().getColor(R.color.transparent));
	}

	public void setOnDoneClickListener(OnDoneClickListener onDoneClickListener) {
		this.onDoneClickListener = onDoneClickListener;
	}

	public Thickness getSelectedThickness() {
		return selectedThickness;
	}

	public boolean isDeleteActive() {
		return deleteActive;
	}

	/**
	 * Gives 130 in marker mode and 255 in pen mode. mode must already be set, since mode.equals on
	 * a null mode throws NullPointerException.
	 */
	public int getSelectedAlpha() {
		int alpha = 255;

		if (mode.equals(MarkerMode.MARKER)) {
			alpha = MARKER_ALPHA;
		} else if (mode.equals(MarkerMode.PEN)) {
			alpha = PEN_ALPHA;
		}
		return alpha;
	}

	/**
	 * Order matters: mode is set first because both init steps switch on it, removeAllViews runs
	 * before initMarker adds buttons so repeated calls do not pile up duplicates, and preferences
	 * load before the buttons so icons show the saved choice. Unsaved changes made in the previous
	 * mode are lost unless savePreferences is called before this.
	 */
	public void setMode(MarkerMode mode) {
		this.mode = mode;
		removeAllViews();
		initPreferences();
		initMarker();
	}

	/**
	 * Reads the current mode's keys and falls back to the defaults map when a key is absent; for
	 * example, with nothing saved, marker mode yields YELLOW, NORMAL and manhattan false. A stored
	 * name that matches no constant makes valueOf throw IllegalArgumentException, and
	 * Boolean.valueOf yields true only for the text "true", ignoring case.
	 */
	private void initPreferences() {
		SharedPreferences preferences = VPApplication.getInstance().getSharedPreferences(PREFERENCES, 0);
		switch (mode) {
		case MARKER:
			selectedColor = MarkerColor.valueOf(preferences.getString(COLOR_PREF, markerPrefs.get(COLOR_PREF)));
			selectedThickness = Thickness.valueOf(preferences.getString(THICKNESS_PREF, markerPrefs.get(THICKNESS_PREF)));
			log.debug("Manhattanmode" + preferences.getString(MANHATTAN_PREF, markerPrefs.get(MANHATTAN_PREF)));
			manhattanMode = Boolean.valueOf(preferences.getString(MANHATTAN_PREF, markerPrefs.get(MANHATTAN_PREF)));
			break;
		case PEN:
			log.debug(preferences.getString(COLOR_PEN_PREF, penPrefs.get(COLOR_PEN_PREF)));
			selectedColor = MarkerColor.valueOf(preferences.getString(COLOR_PEN_PREF, penPrefs.get(COLOR_PEN_PREF)));
			selectedThickness = Thickness.valueOf(preferences.getString(THICKNESS_PEN_PREF, penPrefs.get(THICKNESS_PEN_PREF)));
			manhattanMode = Boolean.valueOf(preferences.getString(MANHATTAN_PEN_PREF, penPrefs.get(MANHATTAN_PEN_PREF)));
			break;
		}
		// Delete-single always starts off after a mode change, matching the freshly built,
		// unselected button.
		deleteActive = false;
	}

	/**
	 * Does nothing if setMode has never run. Otherwise it writes the three fields under the
	 * current mode's keys; commit writes synchronously, and its boolean result is ignored.
	 */
	public void savePreferences() {
		if (mode == null) {
			return;
		}
		SharedPreferences preferences = VPApplication.getInstance().getSharedPreferences(PREFERENCES, 0);
		SharedPreferences.Editor ed = preferences.edit();

		switch (mode) {
		case MARKER:
			ed.putString(COLOR_PREF, selectedColor.toString());
			ed.putString(THICKNESS_PREF, selectedThickness.toString());
			ed.putString(MANHATTAN_PREF, String.valueOf(manhattanMode).toString());
			break;
		case PEN:
			ed.putString(COLOR_PEN_PREF, selectedColor.toString());
			ed.putString(THICKNESS_PEN_PREF, selectedThickness.toString());
			ed.putString(MANHATTAN_PEN_PREF, String.valueOf(manhattanMode).toString());
			break;
		}
		ed.commit();
	}

	/**
	 * Creates the mode's tool buttons with icons for the current state, wires their click
	 * handlers, builds popups only for enabled features and then adds the buttons in a fixed
	 * order: straight-line, thickness, color, delete-single, delete-all and, on tablets, save.
	 */
	private void initMarker() {
		int manhattanToolDrawable;
		int selectColorDrawable = 0;
		int thicknessDrawable = 0;

		// In either mode the straight-line icon shows when manhattanMode is on, and the free-line
		// icon shows otherwise.
		if (mode.equals(MarkerMode.MARKER)) {
			manhattanToolDrawable = manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
		} else {
			manhattanToolDrawable = manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
		}

		manhattanModeTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		manhattanModeTool.setTag("manhattanMode");
		manhattanModeTool.setImageDrawableSelector(manhattanToolDrawable, -1, -1, -1);
		// Like the thickness and color buttons, this first leaves delete-single mode, then toggles
		// its selection and opens the popup only when it becomes selected. The popup's dismiss
		// listener clears the selection, so the next tap opens it again.
		manhattanModeTool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();
				manhattanModeTool.setSelected(!manhattanModeTool.isSelected());
				if (manhattanModeTool.isSelected()) {
					manhattanModePopup.show(v);
				}
			}
		});

		// Maps the saved color to the toolbar icon, using the same icon that the matching popup
		// entry shows: marker colors use the marker_color icons and pen colors use the pen_color
		// icons.
		switch (selectedColor) {
		case RED:
			selectColorDrawable = R.drawable.icon_widget_pen_color02;
			break;
		case BLUE:
			selectColorDrawable = R.drawable.icon_widget_marker_color04;
			break;
		case GREEN:
			selectColorDrawable = R.drawable.icon_widget_marker_color03;
			break;
		case YELLOW:
			selectColorDrawable = R.drawable.icon_widget_marker_color01;
			break;
		case BLACK:
			selectColorDrawable = R.drawable.icon_widget_pen_color04;
			break;
		case DARK_BLUE:
			selectColorDrawable = R.drawable.icon_widget_pen_color01;
			break;
		case DARK_GREEN:
			selectColorDrawable = R.drawable.icon_widget_pen_color03;
			break;
		case PINK:
			selectColorDrawable = R.drawable.icon_widget_marker_color02;
			break;
		default:
			selectColorDrawable = R.drawable.icon_widget_marker_color01;
			break;
		}

		selectColorTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		selectColorTool.setTag("selectColor");
		selectColorTool.setImageDrawableSelector(selectColorDrawable, -1, -1, -1);
		selectColorTool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();
				selectColorTool.setSelected(!selectColorTool.isSelected());
				if (selectColorTool.isSelected()) {
					selectColorPopup.show(v);
				}
			}
		});

		// Marker and pen widths share the three generic weight icons by size rank, so THIN and
		// THIN_PEN both show weight01.
		switch (selectedThickness) {
		case THIN:
			thicknessDrawable = R.drawable.icon_widget_weight01;
			break;
		case NORMAL:
			thicknessDrawable = R.drawable.icon_widget_weight02;
			break;
		case THICK:
			thicknessDrawable = R.drawable.icon_widget_weight03;
			break;
		case THIN_PEN:
			thicknessDrawable = R.drawable.icon_widget_weight01;
			break;
		case NORMAL_PEN:
			thicknessDrawable = R.drawable.icon_widget_weight02;
			break;
		case THICK_PEN:
			thicknessDrawable = R.drawable.icon_widget_weight03;
			break;

		default:
			thicknessDrawable = R.drawable.icon_widget_weight02;
			break;
		}

		selectThicknessTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		selectThicknessTool.setTag("selectThickness");
		selectThicknessTool.setImageDrawableSelector(thicknessDrawable, -1, -1, -1);
		selectThicknessTool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();
				selectThicknessTool.setSelected(!selectThicknessTool.isSelected());
				if (selectThicknessTool.isSelected()) {
					selectThicknessPopup.show(v);
				}
			}
		});

		deleteModeTool = new VPMarkerWidget(context, null, R.style.ToolbarButton);
		deleteModeTool.setTag("deleteSingle");
		deleteModeTool.setImageDrawableSelector(R.drawable.icon_widget_delete_single, -1, -1, -1);
		// The only tool that does not clear delete-single first; each tap flips its selection, and
		// deleteActive follows it for isDeleteActive.
		deleteModeTool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteModeTool.setSelected(!deleteModeTool.isSelected());
				if (deleteModeTool.isSelected()) {
					deleteActive = true;
				} else {
					deleteActive = false;
				}
			}
		});

		// Reassigned on each rebuild because deleteAllTool outlives mode changes.
		deleteAllTool.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				unselectDeleteSingleIfSelected();
				deleteAllTool.setSelected(!deleteAllTool.isSelected());
				if (deleteAllTool.isSelected()) {
					deleteAllPopup.show(v);
				}
			}

		});

		// Rebuilt on every mode change, whatever the feature flags say, since delete-all is always
		// shown.
		initDeleteAllPopup();
		if (mode.equals(MarkerMode.PEN)) {
			deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_pen_delete_all, -1, -1, -1);
		} else {
			deleteAllTool.setImageDrawableSelector(R.drawable.icon_widget_marker_delete_all, -1, -1, -1);
		}
		// saveButton is created only on tablets and stays null elsewhere; it is added under the
		// same check further down.
		if (VPUtilities.isTablet()) {
			saveButton = new ToolbarButton(context, null, R.style.ToolbarButton);
			saveButton.setTag("closeMode");
			saveButton.setBackgroundDrawableSelector(R.drawable.icon_widget_marker_save, -1, -1, -1);

			saveButton.setGravity(Gravity.CENTER);
			saveButton.setTextColor(context.getResources().getColor(R.color.white));
			saveButton.setText(R.string.marker_widget_save);

			saveButton.setTextSize(15);
			saveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onDoneClickListener != null) {
						onDoneClickListener.onDone();
					}
				}
			});
		}

		// Flags are fixed after init, so an optional popup is either built on every rebuild or
		// never; its button is added only alongside it, which keeps the button's show() call from
		// reaching a null popup.
		if (manhattanModeEnabled) {
			initManhattanModePopup();
			addView(manhattanModeTool);
		}

		if (thicknessEnabled) {
			initSelectThicknessPopup();
			addView(selectThicknessTool);
		}

		if (colorsEnabled) {
			initSelectColorPopup();
			addView(selectColorTool);
		}

		if (deleteSinglePathEnabled) {
			addView(deleteModeTool);
		}

		// Delete-all is added in every mode and configuration.
		addView(deleteAllTool);

		if (VPUtilities.isTablet()) {
			addView(saveButton);
		}
	}

	/**
	 * Called at the start of every other tool's click, so choosing another tool turns
	 * delete-single mode off. setSelected(!isSelected()) here always sets false, because it only
	 * runs when the button is selected.
	 */
	private void unselectDeleteSingleIfSelected() {
		if (deleteModeTool.isSelected()) {
			deleteModeTool.setSelected(!deleteModeTool.isSelected());
			deleteActive = false;
		}
	}

	public void setOnDeleteAllClickListener(View.OnClickListener listener) {
		onDeleteAllClickListener = listener;
	}

	/**
	 * Two entries, id 0 for free lines and id 1 for straight lines, with the entry for the current
	 * manhattanMode marked from the start. Choosing one sets the flag, swaps the toolbar icon and
	 * dismisses the popup, and the dismiss listener then deselects the button.
	 */
	private void initManhattanModePopup() {
		List<VPMenuItem> items = new ArrayList<VPMenuItem>();

		VPMenuEntry manhattanModeOff = new VPMenuEntry(0, context.getResources().getString(R.string.marker_widget_free_line_option),
				R.drawable.icon_widget_line_free, R.drawable.icon_widget_line_free, !manhattanMode);
		VPMenuEntry manhattanModeOn = new VPMenuEntry(1, context.getResources().getString(R.string.marker_widget_straights_line_option),
				R.drawable.icon_widget_line_straight, R.drawable.icon_widget_line_straight, manhattanMode);

		items.add(manhattanModeOff);
		items.add(manhattanModeOn);

		manhattanModePopup = new VPPopupMenu(context, items);

		manhattanModePopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {

			@Override
			public void onItemSelected(VPMenuItem item) {
				switch (item.getId()) {
				case 0:
					manhattanMode = false;
					break;
				case 1:
					manhattanMode = true;
					break;
				}
				int manhattanToolDrawable;
				if (mode.equals(MarkerMode.MARKER)) {
					manhattanToolDrawable = manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
				} else {
					manhattanToolDrawable = manhattanMode ? R.drawable.icon_widget_line_straight : R.drawable.icon_widget_line_free;
				}
				manhattanModeTool.setImageResource(manhattanToolDrawable);
				manhattanModePopup.dismiss();
			}
		});

		manhattanModePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				manhattanModeTool.setSelected(false);
			}
		});
	}

	/**
	 * Marker mode offers YELLOW, PINK, GREEN and BLUE, and pen mode offers DARK_BLUE, RED,
	 * DARK_GREEN and BLACK; each entry's id is its MarkerColor ordinal. For example, tapping pink
	 * gives id 7, which case 7 turns back into PINK.
	 */
	private void initSelectColorPopup() {
		List<VPMenuItem> items = new ArrayList<VPMenuItem>();
		if (mode.equals(MarkerMode.MARKER)) {
			VPMenuEntry colorYellowEntry = new VPMenuEntry(MarkerColor.YELLOW.ordinal(), context.getResources().getString(
					R.string.marker_widget_yellow_option), R.drawable.icon_widget_marker_color01,
					R.drawable.icon_widget_marker_color01, MarkerColor.YELLOW.equals(selectedColor));
			VPMenuEntry colorPinkEntry = new VPMenuEntry(MarkerColor.PINK.ordinal(), context.getResources().getString(
					R.string.marker_widget_pink_option), R.drawable.icon_widget_marker_color02,
					R.drawable.icon_widget_marker_color02, MarkerColor.PINK.equals(selectedColor));
			VPMenuEntry colorGreenEntry = new VPMenuEntry(MarkerColor.GREEN.ordinal(), context.getResources().getString(
					R.string.marker_widget_green_option), R.drawable.icon_widget_marker_color03,
					R.drawable.icon_widget_marker_color03, MarkerColor.GREEN.equals(selectedColor));
			VPMenuEntry colorBlueEntry = new VPMenuEntry(MarkerColor.BLUE.ordinal(), context.getResources().getString(
					R.string.marker_widget_blue_option), R.drawable.icon_widget_marker_color04,
					R.drawable.icon_widget_marker_color04, MarkerColor.BLUE.equals(selectedColor));
			items.add(colorYellowEntry);
			items.add(colorPinkEntry);
			items.add(colorGreenEntry);
			items.add(colorBlueEntry);
		} else if (mode.equals(MarkerMode.PEN)) {
			VPMenuEntry colorDarkBlueEntry = new VPMenuEntry(MarkerColor.DARK_BLUE.ordinal(), context.getResources().getString(
					R.string.marker_widget_dark_blue_option), R.drawable.icon_widget_pen_color01,
					R.drawable.icon_widget_pen_color01, MarkerColor.DARK_BLUE.equals(selectedColor));
			VPMenuEntry colorRedEntry = new VPMenuEntry(MarkerColor.RED.ordinal(), context.getResources().getString(
					R.string.marker_widget_red_option), R.drawable.icon_widget_pen_color02, R.drawable.icon_widget_pen_color02,
					MarkerColor.RED.equals(selectedColor));
			VPMenuEntry colorGreenEntry = new VPMenuEntry(MarkerColor.DARK_GREEN.ordinal(), context.getResources()
					.getString(R.string.marker_widget_dark_green_option), R.drawable.icon_widget_pen_color03,
					R.drawable.icon_widget_pen_color03, MarkerColor.DARK_GREEN.equals(selectedColor));
			VPMenuEntry colorBlackEntry = new VPMenuEntry(MarkerColor.BLACK.ordinal(), context.getResources().getString(
					R.string.marker_widget_black_option), R.drawable.icon_widget_pen_color04, R.drawable.icon_widget_pen_color04,
					MarkerColor.BLACK.equals(selectedColor));
			items.add(colorDarkBlueEntry);
			items.add(colorRedEntry);
			items.add(colorGreenEntry);
			items.add(colorBlackEntry);
		}

		selectColorPopup = new VPPopupMenu(getContext(), items);

		selectColorPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {

			@Override
			public void onItemSelected(VPMenuItem item) {
				// item ids are MarkerColor ordinals
				switch (item.getId()) {
				case 0:
					selectedColor = MarkerColor.RED;
					break;
				case 1:
					selectedColor = MarkerColor.BLUE;
					break;
				case 2:
					selectedColor = MarkerColor.GREEN;
					break;
				case 3:
					selectedColor = MarkerColor.YELLOW;
					break;
				case 4:
					selectedColor = MarkerColor.BLACK;
					break;
				case 5:
					selectedColor = MarkerColor.DARK_BLUE;
					break;
				case 6:
					selectedColor = MarkerColor.DARK_GREEN;
					break;
				case 7:
					selectedColor = MarkerColor.PINK;
					break;
				}
				// The toolbar icon is taken from the chosen entry itself, so it matches the icon
				// in the popup.
				selectColorTool.setImageResource(item.getIcon());
				selectColorPopup.dismiss();
			}
		});
		selectColorPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				selectColorTool.setSelected(false);
			}
		});
	}

	/**
	 * Marker entries carry ids 0 to 2 and pen entries ids 3 to 5, their Thickness ordinals. For
	 * example, the pen's normal entry has id 4, which case 4 turns into NORMAL_PEN with the
	 * weight02 toolbar icon. The popup shows marker or pen weight icons, but the toolbar button
	 * uses the shared weight icons.
	 */
	private void initSelectThicknessPopup() {
		List<VPMenuItem> items = new ArrayList<VPMenuItem>();
		if (mode.equals(MarkerMode.MARKER)) {
			VPMenuEntry thicknessThin = new VPMenuEntry(Thickness.THIN.ordinal(),
					context.getResources().getString(R.string.marker_widget_small_weight_option), R.drawable.icon_widget_marker_weight01,
					R.drawable.icon_widget_marker_weight01, Thickness.THIN.equals(selectedThickness));
			VPMenuEntry thicknessNormal = new VPMenuEntry(Thickness.NORMAL.ordinal(), context.getResources().getString(
					R.string.marker_widget_normal_weight_option), R.drawable.icon_widget_marker_weight02,
					R.drawable.icon_widget_marker_weight02, Thickness.NORMAL.equals(selectedThickness));
			VPMenuEntry thicknessThick = new VPMenuEntry(Thickness.THICK.ordinal(),
					context.getResources().getString(R.string.marker_widget_big_weight_option), R.drawable.icon_widget_marker_weight03,
					R.drawable.icon_widget_marker_weight03, Thickness.THICK.equals(selectedThickness));

			items.add(thicknessThin);
			items.add(thicknessNormal);
			items.add(thicknessThick);
		} else if (mode.equals(MarkerMode.PEN)) {
			VPMenuEntry thicknessThin = new VPMenuEntry(Thickness.THIN_PEN.ordinal(),
					context.getResources().getString(R.string.marker_widget_small_weight_option), R.drawable.icon_widget_pen_weight01,
					R.drawable.icon_widget_pen_weight01, Thickness.THIN_PEN.equals(selectedThickness));
			VPMenuEntry thicknessNormal = new VPMenuEntry(Thickness.NORMAL_PEN.ordinal(), context.getResources().getString(
					R.string.marker_widget_normal_weight_option), R.drawable.icon_widget_pen_weight02,
					R.drawable.icon_widget_pen_weight02, Thickness.NORMAL_PEN.equals(selectedThickness));
			VPMenuEntry thicknessThick = new VPMenuEntry(Thickness.THICK_PEN.ordinal(),
					context.getResources().getString(R.string.marker_widget_big_weight_option), R.drawable.icon_widget_pen_weight03,
					R.drawable.icon_widget_pen_weight03, Thickness.THICK_PEN.equals(selectedThickness));

			items.add(thicknessThin);
			items.add(thicknessNormal);
			items.add(thicknessThick);
		}

		selectThicknessPopup = new VPPopupMenu(getContext(), items);

		selectThicknessPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {

			@Override
			public void onItemSelected(VPMenuItem item) {
				// item ids are Thickness ordinals
				switch (item.getId()) {
				case 0:
					selectThicknessTool.setImageResource(R.drawable.icon_widget_weight01);
					selectedThickness = Thickness.THIN;
					break;
				case 1:
					selectThicknessTool.setImageResource(R.drawable.icon_widget_weight02);
					selectedThickness = Thickness.NORMAL;
					break;
				case 2:
					selectThicknessTool.setImageResource(R.drawable.icon_widget_weight03);
					selectedThickness = Thickness.THICK;
					break;
				case 3:
					selectThicknessTool.setImageResource(R.drawable.icon_widget_weight01);
					selectedThickness = Thickness.THIN_PEN;
					break;
				case 4:
					selectThicknessTool.setImageResource(R.drawable.icon_widget_weight02);
					selectedThickness = Thickness.NORMAL_PEN;
					break;
				case 5:
					selectThicknessTool.setImageResource(R.drawable.icon_widget_weight03);
					selectedThickness = Thickness.THICK_PEN;
					break;
				}
				selectThicknessPopup.dismiss();
			}
		});
		selectThicknessPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				selectThicknessTool.setSelected(false);
			}
		});
	}

	/**
	 * A single confirmation entry, id 0, with no icons (-1). Deleting happens only when that entry
	 * is chosen, and the listener receives deleteAllTool as its view; dismissing without a choice
	 * just deselects the button.
	 */
	private void initDeleteAllPopup() {
		List<VPMenuItem> items = new ArrayList<VPMenuItem>();
		items.add(new VPMenuEntry(0, context.getResources().getString(R.string.marker_widget_delete_all_option), -1, -1));
		deleteAllPopup = new VPPopupMenu(context, items);

		deleteAllPopup.setOnPopupItemSelected(new VPPopupMenu.OnPopupItemSelected() {

			@Override
			public void onItemSelected(VPMenuItem item) {
				switch (item.getId()) {
				case 0:
					if (onDeleteAllClickListener != null) {
						onDeleteAllClickListener.onClick(deleteAllTool);
					}
					break;
				}
				deleteAllPopup.dismiss();
			}
		});

		deleteAllPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				deleteAllTool.setSelected(false);
			}

		});
	}

	/**
	 * BUTT ends for marker strokes and ROUND ends for pen strokes. Like getSelectedAlpha, it needs
	 * mode set first, or mode.equals throws NullPointerException.
	 */
	public Paint.Cap getPaintCap() {
		return mode.equals(MarkerMode.MARKER) ? Paint.Cap.BUTT : (mode.equals(MarkerMode.PEN)) ? Paint.Cap.ROUND : Paint.Cap.BUTT;
	}

	/**
	 * True while straight lines are selected; the value is read by callers and written back by
	 * savePreferences.
	 */
	public boolean isManhattanMode() {
		return manhattanMode;
	}
}
