/*
 * Builds one list row per checklist question, each with the question text, a spinner of possible
 * answers led by a blank entry, and a notes box. When the session's job is started and view mode
 * is off, spinner picks and notes edits are written straight into the SxChecklistQuestion objects
 * in the list. After a spinner pick, notifyDataSetChanged redraws the rows from that updated
 * state. When the job is not started, or view mode is on, the controls are disabled. Each row's
 * holder carries a runOnClick flag, which lets the spinner listener ignore the first selection
 * event that follows filling the spinner.
 */
package com.galvemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvemex.R;
import com.galvemex.Sx;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxChecklistAnswer;
import com.galvemex.dataobjects.SxChecklistQuestion;
import com.galvemex.dataobjects.SxJob;

import java.util.ArrayList;

public class CheckListAdapter extends ArrayAdapter<SxChecklistQuestion> {
	
	// collections
	private ArrayList<SxChecklistQuestion> mChecklistQuestions = null;
	private ArrayList<String> answerStrings;
	/**
	 * Stays false when the first constructor is used; when true, the answer and notes controls are
	 * disabled even while the job is started.
	 */
	private boolean ViewMode;
	private int layoutResourceId;
	private Context context;
	// objects
	private CheckListRow clr = null;
	/**
	 * Read once when the adapter is created, so every later row tests isStarted on this same job
	 * object.
	 */
	private SxJob job = SxSession.getCurrentJob();
	
	/*----------------------------------------
	 * CONSTRUCTOR 1, EDIT MODE
	 * ----------------------------------------*/
	public CheckListAdapter(Context context, int textViewResourceId, ArrayList<SxChecklistQuestion> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		layoutResourceId = textViewResourceId;
		mChecklistQuestions = objects;   
	}
	
	/*----------------------------------------
	 * CONSTRUCTOR 2, VIEW MODE
	 * ----------------------------------------*/
	public CheckListAdapter(Context context, int textViewResourceId, boolean ViewOnly, ArrayList<SxChecklistQuestion> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		layoutResourceId = textViewResourceId;
		mChecklistQuestions = objects; 
		ViewMode = ViewOnly;
	}
	
	 /*---------------------------------------------
	  * getView(int position, View convtView, ViewGroup parent)
	  * Returns the inflated view
	  ---------------------------------------------*/
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so each row gets its own holder and listeners, with
		// runOnClick starting at false.
		View row;
		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);
        clr = new CheckListRow();
        clr.question = (TextView) row.findViewById(R.id.lblChecklist_Question);
        clr.answerList = (Spinner) row.findViewById(R.id.cboChecklist_Answer);
        clr.notes = (EditText) row.findViewById(R.id.txtChecklist_Notes);
        clr.layout = (LinearLayout) row.findViewById(R.id.llyChecklist_Row);
        clr.answerList.setTag(clr);
        
        row.setTag(clr);
        clr.runOnClick = false;
        
        SxChecklistQuestion CheckListQuestion = mChecklistQuestions.get(position); 
        
        clr.question.setText(CheckListQuestion.getQuestion());
        String currentAnswer = null;
        answerStrings = new ArrayList<String>();
        // Index 0 is the blank entry, so spinner position p maps to answers.get(p - 1).
        answerStrings.add(0, " " );
        for (SxChecklistAnswer ans : CheckListQuestion.getAnswers()){
        	answerStrings.add(ans.getAnswer());
        		// currentAnswer keeps the text of the answer whose id matches the stored
        		// selection; it stays null when none matches, for example when the selected id is
        		// 0.
        		if(ans.getAnswerId()== CheckListQuestion.getSelectedAnswerId()){
        			currentAnswer = ans.getAnswer();
        		}
        }
      // fill the spinner
 	   	ArrayAdapter<String> adapterSeries = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, answerStrings);											       
 	   	       adapterSeries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 	   	       clr.answerList.setAdapter(adapterSeries);
 	   	       clr.answerList.setTag(clr);
 	   	       if(!Sx.IsNullorEmpty(currentAnswer)){
 	   	    	 
 	   	    	   // indexOf finds the first entry with that text, so if two answers share a text
 	   	    	   // the earlier position is shown.
 	   	    	   clr.answerList.setSelection(answerStrings.indexOf(currentAnswer));
 	   	    	   if(CheckListQuestion.getNotes() != null){
 	   	    		   // Notes are set here, before the TextWatcher is attached further down, so
 	   	    		   // loading them does not change the question's mode or notes.
 	   	    		   clr.notes.setText(CheckListQuestion.getNotes()); 
 	   	    	   	}
 	   	       }else{
 	   	    	   clr.answerList.setSelection(0);
 	   	       }
 	   	  if(job.isStarted()){
 	   		  //edit mode
 	   		  	clr.answerList.setClickable(true);
 	   		  	clr.answerList.setEnabled(true);
 	   		  	// Notes are editable only once an answer id other than 0 is stored; view mode
 	   		  	// overrides this just below.
 	   		  	clr.notes.setClickable(CheckListQuestion.getSelectedAnswerId() == 0?false:true);
 	   		  	clr.notes.setEnabled(CheckListQuestion.getSelectedAnswerId() == 0?false:true);
	 	   		if(ViewMode){
	 	   			clr.answerList.setClickable(false);
		 	   		clr.answerList.setEnabled(false);
		 	   		clr.notes.setClickable(false);
		 	   		clr.notes.setEnabled(false);
		 	   		clr.notes.setBackgroundResource(R.drawable.sx_rounded_rect_disabled);
	 	   		}
	 	   		if(ViewMode || CheckListQuestion.getSelectedAnswerId() == 0){
		 	   		clr.notes.setBackgroundResource(R.drawable.sx_rounded_rect_disabled);}
		 	   	else{
		 	   		clr.notes.setBackgroundResource(R.drawable.sx_rounded_rect);
		 	   	}
		 	   clr.answerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		 		
		 		@Override
		 		public void onItemSelected(AdapterView<?> parent, View v,int pos, long id) {
		 					Spinner spn = (Spinner) parent;
		 					
		 					// the first call comes from the initial selection, not the user
		 					CheckListRow selectedRow = (CheckListRow) spn.getTag();
		 					// runOnClick was false when the row was built, so the event caused by
		 					// filling the spinner only arms the flag; later events come from real
		 					// selections.
		 					if(!selectedRow.runOnClick){
		 						selectedRow.runOnClick = true;
		 					}else{
			 					SxChecklistQuestion question = mChecklistQuestions.get(position);
			 					if(pos == 0){
			 						// the blank entry clears the answer
			 						question.setMode("D");
			 						question.setSelectedAnswerId(0);
			 						question.setNotes("");
			 						selectedRow.notes.setEnabled(false);
			 						selectedRow.notes.setClickable(false);
			 						selectedRow.notes.setBackgroundResource(R.drawable.sx_rounded_rect_disabled);
			 						
			 					}else{
			 						question.setMode("M");
		 							// Example: with answers Yes and No, picking spinner position 2
		 							// stores the id of No, which is at index 1.
		 							question.setSelectedAnswerId(question.getAnswers().get(pos-1).getAnswerId());
		 							selectedRow.notes.setEnabled(true);
		 							selectedRow.notes.setClickable(true);
		 							selectedRow.notes.setBackgroundResource(R.drawable.sx_rounded_rect);
			 					
			 				}
			 					// Makes the list call getView again for its visible rows, which
			 					// rebuilds them from the updated question state, including whether
			 					// notes are enabled.
			 					notifyDataSetChanged();
		 				}
		 					
		 				}	
		 				@Override
		 				public void onNothingSelected(AdapterView<?> parent) {
		 				}
			 	    	}); 
 	   		  		
 	   		  	clr.notes.addTextChangedListener(new TextWatcher(){

					@Override public void beforeTextChanged(CharSequence s, int start,int count, int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {						
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Runs after every change to the notes text and writes to the question at
						// the position captured when this row was built.
						SxChecklistQuestion question = mChecklistQuestions.get(position);
						question.setMode("M");
						question.setNotes(s.toString());
					}
	        	  
	          });
 	   		  		  
 	   } else{
 		    //view mode
 		   	clr.answerList.setClickable(false);
 		  	clr.answerList.setEnabled(false);
 		  	clr.notes.setEnabled(false);
 		  	clr.notes.setClickable(false);
 		  	clr.notes.setBackgroundResource(R.drawable.sx_rounded_rect_disabled);
 	   }
        		 
 	   return row;
	}
	
	/**
	 * Holds one row's views; it is set as the tag of both the row and the spinner, so the listener
	 * can reach the notes box from the spinner it receives.
	 */
	static class CheckListRow{
		TextView question;
	    Spinner answerList;
	    EditText notes;
	    LinearLayout layout;
	    boolean runOnClick = false;	    
}

}
