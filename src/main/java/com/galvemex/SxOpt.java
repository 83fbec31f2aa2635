/*
 * Keeps the application's system options in static fields and answers lookups by name.
 * setSystemOptions replaces the whole set and rebuilds the subset shown in the app. The lookup
 * methods scan the list in order and stop at the first name that matches. The plain versions match
 * by substring and the Exact versions by equal name.
 */
package com.galvemex;

import com.galvemex.dataobjects.SxSystemOption;

import java.util.ArrayList;

public class SxOpt
{
	private static ArrayList<SxSystemOption> sysOptions;
	private static ArrayList<SxSystemOption> displaySysOptions = new ArrayList<SxSystemOption>();
	
	public static void setSystemOptions(ArrayList<SxSystemOption> systemOptions)
	{
		// A fresh list is built on each call, so a list returned earlier by
		// getDisplayedSystemOptions keeps its old contents.
		displaySysOptions = new ArrayList<SxSystemOption>();
		sysOptions = systemOptions;
		
		if (systemOptions != null)
			for (SxSystemOption so : systemOptions)
				if (so.isShowInApp() && !Sx.IsNullorEmpty(so.getDisplayName()))
					displaySysOptions.add(so);
	}
	
	public static ArrayList<SxSystemOption> getSystemOptions()
	{
		return sysOptions;
	}

	public static ArrayList<SxSystemOption> getDisplayedSystemOptions()
	{
		return displaySysOptions;
	}
	
	public static SxSystemOption getSystemOption(String Name)
	{
		if (sysOptions != null)
		{
    		for (SxSystemOption so : sysOptions)
    			if (so.getName().contains(Name))
    			{
    				return so;
    			}			
		}
		 return null;
	}
	
	public static boolean getSystemOptionBoolValue(String Name)
	{
		boolean result = false;
		
		if (sysOptions != null)
		{
    		for (SxSystemOption so : sysOptions)
    			if (so.getName().contains(Name))
    			{
    				// matches needs the whole value to be "1". Values such as "true" or "01" give
    				// false.
    				if (so.getValue().matches("1"))
    					result = true;
    				// The search stops at the first name match even when its value is not "1".
    				break;
    			}
		}
		return result;
	}

	public static boolean getSystemOptionBoolValueExact(String Name)
	{
		boolean result = false;
		
		if (sysOptions != null)
		{
    		for (SxSystemOption so : sysOptions)
    			if (so.getName().equals(Name))
    			{
    				if (so.getValue().matches("1"))
    					result = true;
    				break;
    			}
		}
		return result;
	}

	public static String getSystemOptionStringValue(String Name)
	{
		String result = "";
		
		if (sysOptions != null)
		{
    		for (SxSystemOption so : sysOptions)
    			if (so.getName().contains(Name))
    			{
    				result = so.getValue();
    				break;
    			}
		}
		return result;
	}
	
	public static Integer getSystemOptionIntValue(String Name)
	{
		Integer result = null;
		
		if (sysOptions != null)
		{
    		for (SxSystemOption so : sysOptions)
    			if (so.getName().contains(Name))
    			{
    				// An empty value gives null rather than 0. A value that is not numeric makes
    				// Integer.parseInt throw NumberFormatException.
    				if (!Sx.IsNullorEmpty(so.getValue()))
    					result = Integer.parseInt(so.getValue());
    				break;
    			}
		}
		return result;
	}
	
	public static Integer getSystemOptionIntValueExact(String Name)
	{
		Integer result = null;
		
		if (sysOptions != null)
		{
    		for (SxSystemOption so : sysOptions)
    			if (so.getName().equals(Name))
    			{
    				if (!Sx.IsNullorEmpty(so.getValue()))
    					result = Integer.parseInt(so.getValue());
    				break;
    			}
		}
		return result;
	}
}
