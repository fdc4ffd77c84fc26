package com.selsaria.viewerplus.ui.tray;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.ui.tray.item.AbstractTrayItemView;
import com.selsaria.viewerplus.ui.tray.item.TrayItem;
import com.selsaria.viewerplus.ui.tray.item.TrayItemView;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Layout listing items from the "tray.sections" configuration, grouped by section, with a history
 * of selected positions.
 */
public class Tray extends RelativeLayout {

    private OnTrayItemSelected mOnTrayItemSelectedCallback;

    private LinearLayout container;

    private Map<String, List<TrayItem>> mapping;
    private List<Pair<TrayItem, String>> listFeatures;
    /**
     * Previous selected positions; popSelection restores them in last-in-first-out order.
     */
    private Stack<Integer> selectedHistory = new Stack<Integer>();
    private int selected = 0;
    private int itemCount = 0;

    public Tray(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Tray(Context context) {
        super(context);
        init();
    }

    /**
     * Order matters: mapping must exist before getFeatures, and listFeatures and itemCount before
     * addElements, since the section lookups used while creating items read them.
     */
    private void init() {

        this.mOnTrayItemSelectedCallback = null;
        inflate(getContext(), R.layout.view_tray, this);

        // creates map of elements to display in the tray
        mapping = populate();
        // gets list by reading mapping sections
        container = (LinearLayout) findViewById(R.id.container);
        listFeatures = getFeatures(mapping);

        // If no item allows selection this is the list size, one past the last index.
        this.selected = Tray.getFirstSelectableItem(listFeatures);
        // gets count only once
        itemCount = listFeatures.size();

        addElements(listFeatures);
    }

    private void addElements(final List<Pair<TrayItem, String>> features){
        int pos = 0;

        for (final Pair<TrayItem, String> p : features) {
            // Positions count every feature, so they stay aligned with listFeatures indices even
            // if a view is skipped.
            final int position = pos++;
            final AbstractTrayItemView itemTray = createItemTray(p, position);
            if (itemTray != null) {

                container.addView(itemTray);
            }
        }

    }

    /**
     * The item class is built reflectively with a single Context argument, so each configured
     * class needs a public (Context) constructor.
     */
    private AbstractTrayItemView createItemTray(final Pair<TrayItem, String> itemFeaturePair, final int position){

        // create view
        final Object[] args = {getContext()};
        final Class[] argsTypes = {Context.class};

        final Class<?> itemClass = itemFeaturePair.first.getItemClass();
        final AbstractTrayItemView item = (AbstractTrayItemView) VPUtilities.instantiateClass(itemClass, args, argsTypes);

        // links model to the view
        item.setFeature(itemFeaturePair.first, itemFeaturePair.second);

        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AbstractTrayItemView) v).handleClick(v);

                if (Tray.this.mOnTrayItemSelectedCallback != null) {
                    Tray.this.mOnTrayItemSelectedCallback.onSelectedItem(position, itemFeaturePair.first.getIdentifier());
                }

                // The previous selection is pushed before being replaced so popSelection can
                // return to it.
                if (itemFeaturePair.first.allowSelection()) {
                    // sets new selected item as selected
                    Tray.this.selectedHistory.add(Tray.this.selected);
                    Tray.this.selected = position;
                    Tray.this.setSelectedItem(position);
                    // unsets previous selected item on the list,
                    // not yet implemented
                    unsetPrevSelectedItem();
                }
            }
        });

        // gets current position section
        int section = getSectionForPosition(position);

        // gets first item position of this section
        int positionForSection = getPositionForSection(section);

        // if current position is its section first element and
        // if current feature's section label is valid then
        // headers must be shown
        if (positionForSection == position && !itemFeaturePair.second.equals("")) {
            item.showHeader();
        } else{
            item.hideHeader();
        }

        return item;
    }

    /**
     * It is expected that list of sections is already captured from current list of categories in an ordered way.
     *
     * @param section index of the section
     * @return position of the first item of the section, or -1 if none
     */
    public int getPositionForSection(int section) {
        // Returns -1 when the section index is past the last section or no feature belongs to it.
        int returnValue = -1;
        // Relies on mapping key order matching listFeatures order, which LinkedHashMap and
        // getFeatures keep.
        if (section < mapping.keySet().toArray().length) {
            String s = (String) mapping.keySet().toArray()[section];

            for (int i = 0 ; i < itemCount ; i++) {
                String sect = listFeatures.get(i).second;
                if (sect.equals(s)) {
                    returnValue = i;
                    break;
                }
            }

            return returnValue;
        }

        return returnValue;
    }

    /**
     * It is expected that list of sections is already captured from current list of categories in an ordered way.
     *
     * @param position position of the item
     * @return index of the item's section, or -1 if none
     */
    public int getSectionForPosition(int position) {
        int count = 0;
        // Throws if position is outside listFeatures.
        String section = listFeatures.get(position).second;

        for (String s : mapping.keySet()) {
            if (section.equals(s)) {
                return count;
            }

            count++;
        }

        return -1;
    }

    /**
     * Reads mapping of categories with features to displays into the list.
     *
     * @param mapping sections and their features
     * @return a linear list of features and sections.
     */
    public static List<Pair<TrayItem, String>> getFeatures(Map<String, List<TrayItem>> mapping) {

        List<Pair<TrayItem, String>> features = new LinkedList<Pair<TrayItem, String>>();

        for (String s : mapping.keySet()) {
            List<TrayItem> rawFeatures = mapping.get(s);
            for (TrayItem f : rawFeatures) {
                features.add(new Pair<TrayItem, String>(f, s));
            }
        }

        return features;
    }

    /**
     * Search for the first selectable category
     *
     * @param features from where to search
     *
     * @return the position of the first selectable category in the list
     */
    private static int getFirstSelectableItem(List<Pair<TrayItem, String>> features) {
        int position = 0;
        for(Pair<TrayItem, String> feature : features){
            if (feature.first.allowSelection()) {
                return position;
            }
            position++;
        }

        return position;
    }

    protected void unsetPrevSelectedItem() {}

    /**
     * Empty here; subclasses supply the visual selection.
     */
    public void setSelectedItem(int position) {
    }

    /**
     * Does nothing on empty history; the pushed entry is not added back, so each pop moves one
     * step further back.
     */
    public void popSelection() {
        if (selectedHistory.size() > 0) {
            this.selected = selectedHistory.pop();
            setSelectedItem(selected);
            unsetPrevSelectedItem();
        }
    }

    /**
     * Return a map of features and its sections, all read from the configuration.
     *
     * @return a map of sections (key) and list of features (value).
     */
    protected Map<String, List<TrayItem>> populate() {

        Map<String, List<TrayItem>> mapping = new LinkedHashMap<String, List<TrayItem>>();

        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        List<Map<String, Object>> sections = conf.getElementsForKey("tray.sections");

        for (Map<String, Object> section : sections) {
            String sectionLabel = conf.getValueForKey(section, "label").stringValue();
            List<Map<String, Object>> items = conf.getElementsForKey(section, "items");

            List<TrayItem> trayItems = new LinkedList<TrayItem>();

            for (Map<String, Object> item : items) {

                // render properties from map
                String itemLabel = conf.getValueForKey(item, "label").stringValue();
                int icon = conf.getValueForKey(item, "icon").drawableValue(getContext());
                String action = conf.getValueForKey(item, "action").stringValue();
                // Missing "class" defaults to TrayItemView; missing "allowSelection" defaults to
                // true.
                Class<?> itemClass = conf.getValueForKey(item, "class") != null ? conf.getValueForKey(item, "class").classValue() : TrayItemView.class;
                boolean allowSelection = conf.getValueForKey(item, "allowSelection") != null ? conf.getValueForKey(item, "allowSelection").boolValue() : true;

                // render params as lists of argument types and values
                List<Map<String, Object>> paramsList = conf.getElementsForKey(item, "params");
                String itemIdentifier = conf.getStringForKey(item, "identifier", null);
                List<Class<?>> types = new LinkedList<Class<?>>();
                List<Object> objects = new LinkedList<Object>();

                // Each param yields a type and value at the same index, so the two lists stay
                // parallel for the constructor.
                for (Map<String, Object> param : paramsList) {
                    Pair<Class<?>, Object> pair = conf.getValueForKey(param, "arg").getTypeValuePair();
                    types.add(pair.first);
                    objects.add(pair.second);
                }

                // feature to be added
                TrayItem trayItem = new TrayItem(icon, itemLabel, action, itemClass, objects.toArray(), types.toArray(new Class<?>[0]), allowSelection);
                trayItem.setIdenfitifier(itemIdentifier);

                trayItems.add(trayItem);
            }

            // adds current section and its categories
            mapping.put(sectionLabel, trayItems);
        }

        return mapping;
    }

    public void setOnTrayItemSelectedCallback(OnTrayItemSelected onTrayItemSelectedCallback) {
        this.mOnTrayItemSelectedCallback = onTrayItemSelectedCallback;
    }

    public interface OnTrayItemSelected {
        public void onSelectedItem(int position, String identifier);
    }
}
