package com.galvemex.dataobjects;

import java.io.Serializable;
import java.util.ArrayList;

public class SxChecklistQuestion implements Serializable {

	/**
	 * Backs getWorkItemId and setWorkItemId despite its name.
	 */
	private int jobId;
	private int questionId;
	private String question;
	private int answerId;
	private String notes;
	private String mode;
	/**
	 * These boxed ids stay null until set, unlike the int ids, which default to 0.
	 */
	private Integer checkListNo;
	private Integer customChecklistId;
	
	private Integer valueId;
	
	private ArrayList<SxChecklistAnswer> answers;
	
	public SxChecklistQuestion()
	{
	
	}
	// the work item id this question applies to
	public int getWorkItemId()
	{
		return jobId;
	}
	
	public void setWorkItemId(int workItemId)
	{
		jobId = workItemId;
	}
	
	//the answer id if the question has been answered
	public int getSelectedAnswerId()
	{
		return answerId;
	}
	
	public void setSelectedAnswerId(int selectedAnswerId)
	{
		answerId = selectedAnswerId;
	}
	
	//any notes recorded on the question
	public String getNotes()
	{
		return notes;
	}
	
	public void setNotes(String notes)
	{
		this.notes = notes;
	}
	
	public int getQuestionId()
	{
		return questionId;
	}
	
	public void setQuestionId(int questionId)
	{
		this.questionId = questionId;
	}
	
	//the question text
	public String getQuestion()
	{
		return question;
	}
	
	public void setQuestion(String question)
	{
		this.question = question;
	}
	
	//the mode of the question
	public String getMode()
	{
		return mode;
	}
	
	public void setMode(String mode)
	{
		this.mode = mode;
	}
	
	/**
	 * Returns the stored list itself, null until setAnswers is called; changes made through it are
	 * shared.
	 */
	public ArrayList<SxChecklistAnswer> getAnswers()
	{
		return answers;
	}
	
	public void setAnswers(ArrayList<SxChecklistAnswer> answers)
	{
		this.answers = answers;
	}
	
	//Work item data value id for the answer if the question has been answered
	public Integer getValueId()
	{
		return valueId;
	}
	
	public void setValueId(Integer value)
	{
		this.valueId = value;
	}
	
	// This is the check list Id
	public Integer getCheckListNo()
	{
		return checkListNo;
	}
	
	/**
	 * Writes the field read by getCheckListNo(); because it takes an int, it can never reset that
	 * field to null.
	 */
	public void setCheckListId(int checkListNo)
	{
		this.checkListNo = checkListNo;
	}
	
	public Integer getCustChecklistId()
	{
		return customChecklistId;
	}
	
	public void setCustChecklistId(Integer custChecklistId)
	{
		this.customChecklistId = custChecklistId;
	}
}
