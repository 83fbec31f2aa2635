/*
 * Wraps one navigation client, with its trip manager and geocoder, and uses it to send the user
 * toward a job's site. The constructor builds the client at once. If that fails, or the client
 * later reports an error, the client reference is dropped and a flag is set that isNavEnabled
 * reports. planTripForJob uses the job's stored coordinates when both are present. Otherwise it
 * geocodes the postcode: one match is routed to directly, and several are offered in a pick list
 * to the caller's listener. Every route ends in planTripToAddress.
 */
package com.galvemex;

import com.galvemex.adapters.SxAddressAdapter;
import com.galvemex.dataobjects.SxAddress;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.interfaces.SxListPromptListener;
import com.obsatro.navapp.ErrorCallback;
import com.obsatro.navapp.GeoCoder;
import com.obsatro.navapp.NavAppClient;
import com.obsatro.navapp.NavAppError;
import com.obsatro.navapp.Routeable;
import com.obsatro.navapp.Trip;
import com.obsatro.navapp.TripManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SxNavManager
{
	private NavAppClient mNavappClient = null;
    private TripManager mTripManager = null;
    private GeoCoder mGeoCoder = null;
    private boolean mHasErrored = false;

    public SxNavManager()
    {
		setNavAppClient();
    }

    public void setNavAppClient()
    {
    	try
    	{
    		// Errors can arrive later through this callback, not only as exceptions here. In
    		// either case only mNavappClient is cleared; the trip manager and geocoder fields keep
    		// what they last held.
    		mNavappClient = NavAppClient.Factory.make(Sx.getContext(), new ErrorCallback()
    		{
				@Override
				public void onError(NavAppError navAppError)
				{
				    mNavappClient = null;
				    mHasErrored = true;
				}
			});
    		        
            mTripManager = mNavappClient.getTripManager();
            mGeoCoder = mNavappClient.getGeoCoder();
    	}
    	catch (Exception exc)
    	{
		    mNavappClient = null;
		    mHasErrored = true;
    	}
    }

    public boolean isNavEnabled()
    {
    	return !mHasErrored;
    }

    public NavAppClient getNavAppClient()
    {
        return mNavappClient;
    }

    public TripManager getTripManager()
    {
        return mTripManager;
    }

    public GeoCoder getGeocoder()
    {
        return mGeoCoder;
    }

	public void planTripForJob(SxJob mJob, SxListPromptListener listener)
	{
        // Coordinates take priority over the postcode. Both strings must parse as decimals,
        // because Double.parseDouble throws on anything else and nothing here catches it.
        if (!Sx.IsNullorEmpty(mJob.getAdrLat()) && !Sx.IsNullorEmpty(mJob.getAdrLong())) 
        	planTripToAddress(Double.parseDouble(mJob.getAdrLat()), Double.parseDouble(mJob.getAdrLong()));
        else if (!mJob.getAdrPostCode().equals(""))
		{
			// call the geocoder with postcode
			getGeocoder().getRouteableFromLocationName(mJob.getAdrPostCode(), 10, new Routeable.ListListener()
			{
				// Runs asynchronously once the geocoder answers a postcode query that asks for at
				// most 10 matches.
				@Override
				public void onRoutable(List<Routeable> locations)
				{					
					if (locations.isEmpty())
						SxDialog.showErrorAlert("The postcode of this address is not valid.");
				    else if (locations.size() == 1)
				    {
				        // With exactly one match no prompt is shown and the trip is planned
				        // straight away.
				        Routeable routeable = locations.get(0);				
						SxAddress adr = createAddressFromRouteable(routeable);
				        					
						// then plan route to address
						planTripToAddress(adr.Latitude, adr.Longitude);
				    }
				    else
				    {					        
				        // List of addresses - display pick address prompt
				        ArrayList<SxAddress> adrList = new ArrayList<SxAddress>();
				        for (Routeable routeable : locations)
				        {
				            adrList.add(createAddressFromRouteable(routeable));
				        }
				        
				        SxAddressAdapter adrAdapter = new SxAddressAdapter(Sx.getContext(), R.layout.three_line_row_template, adrList);
				        // The choice is not routed here. The listener receives it under the id
				        // "NavManagerAdrList", and the caller must then plan the trip to the
				        // chosen address.
				        SxDialog.showListPrompt(listener, adrAdapter, 
				        	Sx.getContext().getResources().getString(R.string.lib_Alert_PickAddress_Title), 
				        	Sx.getContext().getResources().getString(R.string.lib_Alert_PickAddress_Message),
				        	Sx.getContext().getResources().getString(R.string.lib_Alert_PickAddress_NoAddressSelected),
				        	"NavManagerAdrList");
				    }
				}
			});			
		}
		else
			SxDialog.showErrorAlert("Could not plan trip as this site does not have a postcode or latitude and longitude set against it");	
	}

    /**
     * Copies the geocoder's address JSON into an SxAddress. optString yields an empty string for
     * any key that is absent, so every text field is non-null. Latitude and longitude come from
     * the routeable itself, not from the JSON.
     */
    private SxAddress createAddressFromRouteable(Routeable routeable)
    {
		SxAddress adr = new SxAddress();
		JSONObject navAdrJson = routeable.getAddress().getAddress();
		adr.ApartmentName = navAdrJson.optString("apartment_name");
		adr.BuildingName = navAdrJson.optString("building_name");
		adr.HouseNumber = navAdrJson.optString("house_number");
		adr.Street = navAdrJson.optString("street");
		adr.City =  navAdrJson.optString("city");
		adr.Province = navAdrJson.optString("province");
		adr.State = navAdrJson.optString("state");
		adr.StateCode = navAdrJson.optString("state_code");
		adr.County = navAdrJson.optString("county");
		adr.District = navAdrJson.optString("district");
		adr.Locality = navAdrJson.optString("locality");
		adr.PostCode = navAdrJson.optString("postal_code");
		adr.Country = navAdrJson.optString("country");
		adr.CountryCode = navAdrJson.optString("country_code");
		adr.Latitude = routeable.getLatitude();
		adr.Longitude = routeable.getLongitude();
		return adr;
    }

    /**
     * Plans a trip to a supplied location
     * @param latitude   The latitude of the destination
     * @param longitude   The longitude of the destination
     */
	public void planTripToAddress(Double latitude, Double longitude)
	{
		try
		{
			// Make a destination from the coordinates and route to it
            Routeable destination = getNavAppClient().makeRouteable(latitude, longitude);
            // The plan result is not used
            Trip.PlanListener mPlanListener = new Trip.PlanListener()
            {
                @Override public void onTripPlanResult(Trip trip, Trip.PlanResult planResult)
                {
                }
            };
           // Planning is asynchronous and its result goes to the empty listener. Failures that are
           // raised synchronously, such as a null client, are reported in the catch below.
           getTripManager().planTrip(destination, mPlanListener);
		}
		catch (Exception exc)
		{
	        SxDialog.showErrorAlert("Could not plan trip.  " + exc.getMessage());
		}
	}
}
