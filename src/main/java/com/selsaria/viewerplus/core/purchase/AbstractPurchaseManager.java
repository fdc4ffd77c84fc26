/*
 * Empty abstract base for purchase managers, declaring no members.
 */
package com.selsaria.viewerplus.core.purchase;

public abstract class AbstractPurchaseManager {
}
