/*
 * Mutable address record with public string fields from street to country, plus latitude and
 * longitude held as nullable Double values.
 */
package com.galvemex.dataobjects;

public class SxAddress {
	public String	Street;	
	public String HouseNumber;	
	public String BuildingName;	
	public String ApartmentName;
	public String PostCode;
	public String Locality;
	public String City;
	public String State;
	public String County;
	public String Province;
	public String Country;
	public String CountryCode;
	public String StateCode;
	public String District;

	public Double Longitude;
	public Double Latitude;
}
