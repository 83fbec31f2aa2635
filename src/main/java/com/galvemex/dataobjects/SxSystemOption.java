package com.galvemex.dataobjects;

import java.io.Serializable;

/**
 * One system option from the synch reply (JSON keys are the field names). Filled only by
 * deserialization.
 */
public class SxSystemOption implements Serializable {

	private int id;
	private String name;
	private String value;
	private String allowable;
	private String displayName;
	private boolean showInApp;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getAllowable() {
		return allowable;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isShowInApp() {
		return showInApp;
	}
}
