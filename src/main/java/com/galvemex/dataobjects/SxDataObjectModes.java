/*
 * One-letter codes for a data object's mode field; SxImage starts in ADD.
 */
package com.galvemex.dataobjects;

public class SxDataObjectModes {
	public static final String ADD = "A";
	public static final String AMEND = "M";
	public static final String DELETE = "D";
	public static final String COMPLETE = "C";
	public static final String DUMMY = "X";

}
