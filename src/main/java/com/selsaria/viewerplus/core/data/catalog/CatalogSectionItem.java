/*
 * Wraps either an ICatalogItem or an entry that carries only an icon, label, action and action
 * arguments. The issue getters pass through to the wrapped item and return defaults when there is
 * none: NO_ID, null, 0, false or -1. The label and small cover URL fall back to the entry's own
 * label and icon URL. isIssue, set by the constructor used, chooses how unwrap behaves.
 */
package com.selsaria.viewerplus.core.data.catalog;

import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogSectionItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CatalogSectionItem implements ICatalogSectionItem {

	/**
	 * Id returned, boxed as a Long, when no item is wrapped.
	 */
	public static final long NO_ID = -1;
	/**
	 * Stays true only through the item constructor. Both action constructors set it to false.
	 */
	boolean isIssue = true;
	ICatalogItem item;
    int icon;
    String label;
    String action;
    Object[] args;
    Class<?>[] argsTypes;
    String iconUrl;
	
	public CatalogSectionItem(ICatalogItem item){
		this.item = item;
	}

    /**
     * The string icon is stored as iconUrl, which getCoverSmallUrl returns. icon is set to -1
     * because no resource id is known.
     */
    public CatalogSectionItem(String icon, String label, String action, Object[] args, Class<?>[] argsTypes){
        this.icon = -1;
        this.iconUrl = icon;
        this.label = label;
        this.action = action;
        this.args = args;
        this.argsTypes = argsTypes;
        this.isIssue = false;
    }

    /**
     * Keeps an icon resource id. iconUrl stays null, so getCoverSmallUrl returns null for this
     * entry.
     */
    public CatalogSectionItem(int icon, String label, String action, Object[] args, Class<?>[] argsTypes){
        this.icon = icon;
        this.label = label;
        this.action = action;
        this.args = args;
        this.argsTypes = argsTypes;
        this.isIssue = false;
    }


    @Override
    public int getIcon() {
        return icon;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public Object[] getActionArgs() {
        return args;
    }

    @Override
    public Class<?>[] getActionArgsTypes() {
        return argsTypes;
    }

    @Override
    public boolean isIssue() {
        return isIssue;
    }

    @Override
	public Long getId() {
		return item!=null?item.getId():Long.valueOf(NO_ID);
	}

	@Override
	public String getIssueCode() {
		return item!=null?item.getIssueCode():null;
	}

	@Override
	public String getMagazineId() {
		return item!=null?item.getMagazineId():null;
	}

	@Override
	public int getYear() {
		return item!=null?item.getYear():0;
	}

	@Override
	public int getNumber() {
		return item!=null?item.getNumber():0;
	}

	@Override
	public String getLabel() {
		// An action entry shows the label given to its constructor.
		return item!=null?item.getLabel():label;
	}

	@Override
	public String getTeaser() {
		return item!=null?item.getTeaser():null;
	}

	@Override
	public String getSku() {
		return item!=null?item.getSku():null;
	}

	@Override
	public String getLanguage() {
		return item!=null?item.getLanguage():null;
	}

	@Override
	public boolean isPublished() {
		return item!=null?item.isPublished():false;
	}

	@Override
	public boolean isTest() {
		return item!=null?item.isTest():false;
	}

	@Override
	public boolean isFree() {
		return item!=null?item.isFree():false;
	}

	@Override
	public Date getReleaseDate() {
		return item!=null?item.getReleaseDate():null;
	}

	@Override
	public Date getLatestExport() {
		return item!=null?item.getLatestExport():null;
	}

	@Override
	public String getMagazineName() {
        return item!=null?item.getMagazineName():null;
    }

	@Override
	public String getPublisherName() {
		return item!=null?item.getPublisherName():null;
	}

	@Override
	public String getCoverUrl() {
		return item!=null?item.getCoverUrl():null;
	}

	@Override
	public String getCoverSmallUrl() {
		return item!=null?item.getCoverSmallUrl():iconUrl;
	}

    /**
     * The values from here on are fixed and ignore the wrapped item: a null identifier and item
     * class, NOT_CONSUMABLE, an ISSUE receipt type, and allowSelection always true. Release id and
     * rank are the exception, falling back to -1.
     */
    @Override
    public String getIdentifier() {
        return null;
    }

    @Override
	public PurchasableItemType getPurchasableItemType() {
		return PurchasableItemType.NOT_CONSUMABLE;
	}

	@Override
	public int getReleaseId() {
		return item!=null?item.getReleaseId():-1;
	}
	
	@Override
	public int getReleaseRank(){
		return item!=null? item.getReleaseRank():-1;
	}
	
	@Override
	public Values.ReceiptType getReceiptType(){
		return Values.ReceiptType.ISSUE;
	}

	@Override
	public boolean allowSelection() {
		return   true;
	}

	@Override
	public Class<?> getItemClass() {
		return null;
	}

	@Override
	public Map<String, Object> unwrap() {
		// Chooses by isIssue, not by a null check on item. An action entry gets a new empty map
		// each call.
		return isIssue ? item.unwrap() : new HashMap<String, Object>();
	}

	@Override
	public boolean hasPreview() {
		return  item!=null?item.hasPreview():false;
	}

	@Override
	public boolean hasSummary() {
		return  item!=null?item.hasSummary():false;
	}

}
