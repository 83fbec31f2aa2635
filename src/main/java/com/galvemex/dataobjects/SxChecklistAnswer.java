/*
 * Serializable answer option for a checklist question, exposing its ids, text, display sequence
 * and flags through getters only; nothing in the class assigns the fields, which default to 0,
 * false and null.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxChecklistAnswer implements Serializable{
	
	private int AnswerId;
	private int QuestionId;
	private String Answer;
	private int Seq;
	private boolean IsError;
	private boolean RequiresNotes;
	
	public int getAnswerId()
	{
		return AnswerId;
	}
	
	public int getQuestionId()
	{
		return QuestionId;
	}
	
	public String getAnswer()
	{
		return Answer;
	}
	
	public int getSeq()
	{
		return Seq;
	}
	
	public boolean getIsError()
	{
		return IsError;
	}
	
	public boolean getRequiresNotes()
	{
		return RequiresNotes;
	}
}
