/*
 * Base layout that shows one catalog issue and leaves building and filling its views to
 * subclasses. Each constructor casts the host Context to IIssueActions and then calls inflate.
 * setItem works out the preview id, price, catalog key and issue state, then calls populateLayout.
 * refreshItemState later re-reads the price and state and passes the state to onIssueStateChanged.
 */
package com.selsaria.viewerplus.application.newsstand.issue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.CatalogKey;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalog;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

/*
 * onFinishInflate only called if this View was inflated from XML !!!
 * */
public abstract class AbstractIssueView extends LinearLayout {
    private static final Logger log = LoggerFactory.getLogger(AbstractIssueView.class);

    protected Context context;
    /**
     * Looked up once, when the class loads, and shared by every instance.
     */
    private static final VPApplication mApplication = VPApplication.getInstance();
    private ICatalogItem item;
    private ICatalogKey catalogKey;
    private String price;

    private String previewMagazineId;

    private IssueState currentState = IssueState.NOT_PURCHASED;

    /**
     * Null when the host Context does not implement IIssueActions, and getActions then returns
     * null.
     */
    IIssueActions mIssueActions;

    protected abstract void inflate();

    protected abstract void populateLayout();

    /**
     * Called only from refreshItemState, after currentState has been updated; setItem does not
     * call it.
     */
    protected abstract void onIssueStateChanged(IssueState state);

    public abstract void lockButtons();
    public abstract void unlockButtons();


    public AbstractIssueView(Context context) {
        super(context);
        this.context = context;
        // Actions are resolved before inflate, so a subclass's inflate can already use getActions.
        initActions();
        inflate();
    }

    public AbstractIssueView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initActions();
        inflate();
    }

    public AbstractIssueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initActions();
        inflate();
    }

    /**
     * A failed cast is logged rather than thrown, so the view is still built in a host without
     * IIssueActions.
     */
    private void initActions() {
        try {
            mIssueActions = (IIssueActions) context;
        } catch (ClassCastException e) {
            log.error("Activity must implement IIssueActions interface!!");
        }
    }


    public void refreshItemState() {
        price = VPApplication.getInstance().getPurchaseManager()
                .getPrice(getItem());
        if (item != null) {
            ICatalog catalog = mApplication.getCatalogManager().getCatalog();
            // Reached only with a non-null item, which setItem only stores together with a
            // catalogKey.
            currentState = catalog.getIssueState(catalogKey.getAppId(), item);
            log.info("refreshItemState " + item.getId() + " currentState "
                    + currentState + " isFree: " + item.isFree());
            onIssueStateChanged(currentState);
        }
    }

    public IssueState getCurrentState() {
        return currentState;
    }

    public String getPrice() {
        return price;
    }

    public ICatalogKey getCatalogKey() {
        return catalogKey;
    }

    /**
     * A null item only clears the item; the old key, price and state stay and populateLayout is
     * not called, so setItem(null, key) ignores key.
     */
    public void setItem(ICatalogKey catalogKey, ICatalogItem item) {
        this.item = item;
        if (item != null) {
            previewMagazineId = mApplication.getVPConfiguration().getPreviewMagazineId();
            mApplication.getCatalogManager().requestDescriptor(item);
            price = mApplication.getPurchaseManager().getPrice(item);
            if (catalogKey != null) {
                this.catalogKey = catalogKey;
            } else {
                // With no key given, one is built for this item alone, using the current app id
                // and the item's magazine id both as the id and as the only entry of the id array.
                this.catalogKey = new CatalogKey(item.getMagazineName(), mApplication.getCatalogManager().getCurrentAppId(),
                        item.getMagazineId(), new String[]{item.getMagazineId()}, true, false, false, null);
            }
            ICatalog catalog = mApplication.getCatalogManager().getCatalog();

            if (item != null) {
                this.setVisibility(View.VISIBLE);
            }
            // State is set before populateLayout, so the subclass fills its layout from the new
            // state.
            currentState = catalog.getIssueState(this.catalogKey.getAppId(), item);
            populateLayout();
        }
    }

    public ICatalogItem getItem() {
        return item;
    }

    public boolean hasPreview() {
            // A non-empty configured preview magazine id makes every issue previewable; null or ""
            // falls back to the item's own hasPreview.
            return ((previewMagazineId!= null) && !previewMagazineId.equals("")) ? true:item.hasPreview();
    }
    public IIssueActions getActions(){
        return mIssueActions;
    }
}
