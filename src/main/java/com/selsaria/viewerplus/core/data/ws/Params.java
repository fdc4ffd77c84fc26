package com.selsaria.viewerplus.core.data.ws;

/**
 * List of Webservice query string parameters
 *
 */
public final class Params {
    public static final String   TYPE      = "type";

    /**
     * Purchase transaction receipts
     */
    public static final String   RECEIPTS   = "receipts";

    /** Purchase time store SKU string */
    public static final String   SKU    = "sku";

    /** Purchase time store identifier string */
    public static final String   STORE    = "store";

    /**
     * Device identification string (bound to implementation)
     */
    public static final String   DEVICE_ID = "device_id";

    /**
     * Platform name identification string
     */
    public static final String   PLATFORM  = "platform";

    /**
     * App WebService identifier name
     */
    public static final String   APP_NAME  = "app_name";

    /**
     * Authorizations identifier name
     */
    public static final String   AUTH_ID   = "auth_id";
    
}
