/*
 * Lists email contacts, each row showing a name, an address and a checkbox bound to the contact's
 * selected flag. A click writes the checkbox state back into the SxEmailContact, so the objects in
 * the list hold the user's choices.
 */
package com.galvemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.dataobjects.SxEmailContact;

import java.util.ArrayList;

public class SxEmailRecipientsSelectListAdapter extends ArrayAdapter<SxEmailContact> {
	
	// collections
	private ArrayList<SxEmailContact> mContacts = null;
    private Context mContext;
    private int layoutResourceId;


    public SxEmailRecipientsSelectListAdapter(Context context, int textViewResourceId, ArrayList<SxEmailContact> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        mContacts = objects;
        layoutResourceId = textViewResourceId;   
    }

    /*---------------------------------------------
     * getView(int, View, ViewGroup)
     * Returns the inflated view
     ---------------------------------------------*/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SxEmailContact currentItem = mContacts.get(position);
        EmailRecipient email;
        // New rows look up their views once and keep them in an EmailRecipient holder; recycled
        // rows reuse that holder from the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            email = new EmailRecipient();
            email.Name = (TextView) row.findViewById(R.id.lblEmailRecipientRow_Name);
            email.EmailAddress = (TextView) row.findViewById(R.id.lblEmailRecipientRow_Email);
            email.CheckValue = (CheckBox) row.findViewById(R.id.chkEmailRecipientrow_checkbox);
            
            row.setTag(email);
        } else
            email = (EmailRecipient) row.getTag();
            
        email.Name.setText(currentItem.getContactName());
        email.EmailAddress.setText(currentItem.getContactEmail());
        
        // state for the check box
        email.CheckValue.setChecked(currentItem.isSelected());
        email.CheckValue.setEnabled(!currentItem.isMandatory()); // mandatory recipients can't be deselected
        // The tag is refreshed on every bind, so the listener on a recycled row updates the
        // contact now shown, not the one the row was first built for.
        email.CheckValue.setTag(currentItem);
        // Each bind replaces the previous listener. It reads the checked state after the click has
        // toggled it. Boxes for mandatory contacts are disabled, so they take no clicks and their
        // flag is left as given.
        email.CheckValue.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CheckBox ckBox = (CheckBox) v;
				SxEmailContact em = (SxEmailContact) ckBox.getTag();
				em.setIsSelected(ckBox.isChecked());
			}
		});
        return row;
    }

    static class EmailRecipient {
        TextView Name;
        TextView EmailAddress;
        CheckBox CheckValue;
    }
}
