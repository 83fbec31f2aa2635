/*
 * Serializable record for an image or file tied to an mbwId, carrying its mode, type, details,
 * encoded content, rotation, source document item ids, location and unsynched id. The constructor
 * chosen sets the file type: 1 when image content is given and 2 without it, and both start in ADD
 * mode. getJsonFileName derives a data file name from the details.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxImage implements Serializable{
	private int mbwId = 0;
	private String mode = "";
	private Integer mbfID = null;
	private int fileTypeId = 0;
	private String details = "";
	private String imageString;
	private int imageRotation = 0;

	private int piSourceDocItemId;
	private int piSourceDocItemId2;
	private int piSourceDocItemId3;

	/**
	 * Coordinates are kept as strings and stay null until they are set.
	 */
	private String imageLat;
	private String imageLong;
	
	private int unsynchedImageId;

	public SxImage(int _mbwId, String _details, String _imageString)
	{
		this.fileTypeId = 1;
		this.mbwId = _mbwId;
		this.mode = SxDataObjectModes.ADD;
		this.details = _details;
		this.imageString = _imageString;
	}

	public SxImage(int _mbwId, String _details)
	{
		this.mode = SxDataObjectModes.ADD;
		this.details = _details;
		// imageString stays null with this constructor.
		this.fileTypeId = 2;
		this.mbwId = _mbwId;
	}
	
	public String getImageLat()
	{
		return imageLat;
	}
	
	public void setImageLat(String imageLat)
	{
		this.imageLat  = imageLat;
	}
	
	public String getImageLong()
	{
		return imageLong;
	}
	
	public void setImageLong(String imageLong)
	{
		this.imageLong = imageLong;
	}

	public int getMbwId() {
		return mbwId;
	}

	public String getMode() {
		// setMode accepts null, so the getter maps it to an empty string and callers can compare
		// it without a null check.
		if (mode == null) {
			return "";
		}
		return mode;
	}
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public Integer getMbfID() {
		return mbfID;
	}

	public void setMbfID(Integer mbfID) {
		this.mbfID = mbfID;
	}

	public int getFileTypeId() {
		return fileTypeId;
	}

	public String getDetails() {
		return details;
	}

	public String getImageString() {
		return imageString;
	}

	public void setImageString(String ImgString) {
		this.imageString = ImgString;
	}

	public String getJsonFileName() {
		// Every dot is stripped before the suffix is added, so details of "photo.jpg" become
		// "photojpg.DAT", and null details throw NullPointerException.
		return getDetails().replace(".", "") + ".DAT";
	}

	public void setImageRotation(int ImgRotation) {
		this.imageRotation = ImgRotation;

	}

	public int getPiSourceDocItemId() {
		return piSourceDocItemId;
	}

	public int getPiSourceDocItemId2() {
		return piSourceDocItemId2;
	}

	public int getPiSourceDocItemId3() {
		return piSourceDocItemId3;
	}

	public void setPiSourceDocItemId(int piSourceDocItemId) {
		this.piSourceDocItemId = piSourceDocItemId;
	}

	public void setPiSourceDocItemId2(int piSourceDocItemId2) {
		this.piSourceDocItemId2 = piSourceDocItemId2;
	}

	public void setPiSourceDocItemId3(int piSourceDocItemId3) {
		this.piSourceDocItemId3 = piSourceDocItemId3;
	}
	
	public int getUnsynchedImageId() {
		return unsynchedImageId;
	}
	
	public void setUnsynchedImageId(int _unsynchedImageId) {
		unsynchedImageId = _unsynchedImageId;
	}
}
