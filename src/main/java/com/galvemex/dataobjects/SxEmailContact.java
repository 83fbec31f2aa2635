/*
 * Serializable contact attached to a work item, whose mandatory flag forces it to count as
 * selected no matter what the selection flag holds.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxEmailContact implements Serializable {

	private int WorkItemId;
	private String ContactName;
	private String ContactEmail;
	private boolean Mandatory;
	private boolean Selected;
	
	public SxEmailContact() 
	{}
	
	//clone constructor
	public SxEmailContact(SxEmailContact clone)
	{
		// The values are copied through the getters, so cloning a mandatory contact whose Selected
		// is false stores Selected as true.
		WorkItemId = clone.getWorkItemId();
		ContactName = clone.getContactName();
		ContactEmail = clone.getContactEmail();
		Mandatory = clone.isMandatory();
		Selected = clone.isSelected();
	}
	
	/**
	 * No setter exists for WorkItemId, so it changes only through the copy constructor.
	 */
	public int getWorkItemId()
	{
		return this.WorkItemId;
	}
	
	public String getContactName()
	{
		return this.ContactName;
	}
	
	public void setContactName(String Name)
	{
		ContactName = Name;
	}
	
	public String getContactEmail()
	{
		return this.ContactEmail;
	}
	
	public void setContactEmail(String Email)
	{
		ContactEmail = Email;
	}
	
	public boolean isMandatory()
	{
		return this.Mandatory;
	}
	
	public boolean isSelected()
	{
		return Selected || Mandatory;//always return true for mandatory requirement
	}
	
	/**
	 * For a mandatory contact, calling this with false still leaves isSelected returning true.
	 */
	public void setIsSelected(boolean isSelected)
	{
		Selected = isSelected;
	}
}
