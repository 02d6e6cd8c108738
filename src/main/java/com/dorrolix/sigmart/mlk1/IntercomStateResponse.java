/*
 * Gson maps the JSON fields "state" and "details" into stateName and details.
 */
package com.dorrolix.sigmart.mlk1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IntercomStateResponse {
	@SerializedName("state")
	String stateName;
	@SerializedName("details")
	List<String> details;
}
