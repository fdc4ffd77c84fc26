package com.selsaria.viewerplus.core.user;

/**
 * The logged-in user: account fields, privacy choices and the session token of the current login.
 * Built by the user managers; every field stays null or false until set.
 */
public class VPUser {

	private String id;
	private String username;
	private String password;
	private String sessionToken;
	/**
	 * The two privacy choices are separate: setting one leaves the other as it is.
	 */
	private boolean hasAcceptedPrivacy;
	private boolean hasAcceptedThirdPartyPrivacy;
	/**
	 * Grants every issue when true; nothing sets it, so it stays false.
	 */
	private boolean unlockAllIssues;

	public VPUser() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public boolean hasAcceptedPrivacy() {
		return hasAcceptedPrivacy;
	}

	public void setHasAcceptedPrivacy(boolean hasAcceptedPrivacy) {
		this.hasAcceptedPrivacy = hasAcceptedPrivacy;
	}

	public boolean hasAcceptedThirdPartyPrivacy() {
		return hasAcceptedThirdPartyPrivacy;
	}

	public void setHasAcceptedThirdPartyPrivacy(boolean hasAcceptedThirdPartyPrivacy) {
		this.hasAcceptedThirdPartyPrivacy = hasAcceptedThirdPartyPrivacy;
	}

	/**
	 * There is no setter, so this reads false unless the field is assigned inside this class.
	 */
	public boolean getUnlockAllIssues() {
		return unlockAllIssues;
	}
}
