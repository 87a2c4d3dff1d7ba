/*
 * Gson-mapped purchase reply whose IsPaidUser string counts as true only when it equals "true"
 * ignoring case; null or any other text gives false.
 */
package com.garsabex.macarthurstudybible.models;

public class PostInAppPurchaseResult {

	@com.google.gson.annotations.SerializedName("IsPaidUser")
	private String mIsPaidUser;

	public Boolean getIsPaidUser() { return (mIsPaidUser != null && mIsPaidUser.equalsIgnoreCase("true")); }

	public void setIsPaidUser(String isPaidUser) {
		mIsPaidUser = isPaidUser;
	}
}
