/*
 * SxJob holds one job's data as a serializable record: its id, address, contact and order details,
 * timestamps and coordinates for each stage, time totals, and up to eight caption/value property
 * pairs. Most fields are private and exposed through plain getters or setters. The stage checks
 * derive job state by testing the timestamp strings with Sx.IsNullorEmpty rather than from a
 * status field. The checklist, image, item and email contact getters fill private lists on first
 * use from SxSession's session-wide lists, keeping only entries whose work item id equals this
 * job's mbwId. Later calls reuse those cached lists.
 */
package com.galvemex.dataobjects;

import com.galvemex.Sx;
import com.galvemex.SxSession;

import java.io.Serializable;
import java.util.ArrayList;

public class SxJob implements Serializable
{
    public String SessionId;
    /**
     * Matching key for every SxSession lookup below: checklist questions and items compare
     * getWorkItemId, and images compare getMbwId, against this value through getSyrinxMbwId.
     */
    private int mbwId;
    private String docNo;
    private String ackDT; //acknowledgedDateTime
    private String startDT;
    /**
     * Starts as an empty string rather than null, so getIsJobComplete reports false for a fresh
     * job unless isJobComplete is set.
     */
    private String completeDT = "";
    private String raisedDT;
    private String reqDate;
    private String reqTime;
    /**
     * Raw type id, returned unchanged by getTaskTypeId and converted by getTaskType.
     */
    private int typeId;
    private String typeDesc;
    private String adrName;
    private String adrL1;
    private String adrL2;
    private String adrL3;
    private String adrTown;
    private String adrCounty;
    private String adrPostCode;
    private String adrLat;
    private String adrLong;
    private String jobDesc;
    private String jobNotes;
    private String contactName;
    private String contactNo;
    private String compName;
    private String orderNo;
    private String raisedBy;
    private String onSiteDT;
    private String enrouteDT;
    private String onSiteLat;
    private String onSiteLong;
    private String ackLat;
    private String ackLong;
    private String completeLat;
    private String completeLong;
    private String enrouteLat;
    private String enrouteLong;
    private String siteLocationDetails;
    private String signatureAltDisclaimer;
    private String signatureDisclaimer;
    /**
     * A nullable Integer, unlike analysisId, so "no code" stays null instead of reading as 0.
     */
    private Integer analysisCodeId;
    private int analysisId;

    public boolean isDisclaimerConfAgreed() {
        return disclaimerConfAgreed;
    }

    public void setDisclaimerConfAgreed(boolean disclaimerConfAgreed) {
        this.disclaimerConfAgreed = disclaimerConfAgreed;
    }

    /**
     * Defaults to false until setDisclaimerConfAgreed is called.
     */
    private boolean disclaimerConfAgreed;
    private String staffName;

    public String getSignatureDisclaimer() {
        return signatureDisclaimer;
    }

    public String getSiteLocationDetails() {
        return siteLocationDetails;
    }
    public String getAdrNotes() {return adrNotes;}

    private String adrNotes;
    private String endDate;
    private String endTime;

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Converts typeId through Sx.JobType.from on every call, so the result follows any later
     * change to typeId; how an unmatched id is handled is decided by JobType.from.
     */
    public Sx.JobType getTaskType(){
        return Sx.JobType.from(typeId);
    }

    private int docId;
    private int docId2;
    private String alertText;
    private String prop1Caption;
    private String prop1Value;
    private String prop2Caption;
    private String prop2Value;

    public String getProp1Caption() {
        return prop1Caption;
    }

    public String getProp1Value() {
        return prop1Value;
    }

    public String getProp2Caption() {
        return prop2Caption;
    }

    public String getProp2Value() {
        return prop2Value;
    }

    /**
     * Only prop1Value and prop2Value are tested: the result is true if either passes the
     * Sx.IsNullorEmpty check as non-empty. Captions and properties 3 to 8 do not affect it.
     */
    public boolean hasProperties(){
        return  !Sx.IsNullorEmpty(prop1Value)
                || !Sx.IsNullorEmpty(prop2Value);
    }

    public String getStockNo() {
        return stockNo;
    }

    public int getDocId2() {
        return docId2;
    }

    private String stockNo;

    private int chklistId;
    private int chklistId2;
    private boolean isProvisional;
    private String signedBy;
    private String vehicleRegNo;
    private int vehicleSkiId;
    private int jobStatus;
    private String mode;
    private String finishWorkDT;
    private String finishWorkLat;
    private String finishWorkLong;
    private String timeTravelHrs;
    private String timeTravelMins;
    private String timeWorkedHrs;
    private String timeWorkedMins;
    private String taskForeColour;
    private String taskBackColour;
    private int odoReading;
    private String startLat; // Latitude of this job started from
    private String startLong; // Longitude of this job started from
    private String failedInspNotes = ""; // Failed inspection notes for this job
    /**
     * Both flags default to false. isJobComplete is one of two inputs to getIsJobComplete.
     */
    private boolean nobodyOnSite = false;
    private boolean isJobComplete = false;

    public void setLastMeterReading(Integer lastMeterReading) {
        this.lastMeterReading = lastMeterReading;
    }

    /**
     * Stays null until setLastMeterReading is called. It is separate from meterReading, and
     * neither setter updates the other.
     */
    private Integer lastMeterReading;

    public String getProp3Caption() {
        return prop3Caption;
    }

    public String getProp4Caption() {
        return prop4Caption;
    }

    public String getProp5Caption() {
        return prop5Caption;
    }

    public String getProp6Caption() {
        return prop6Caption;
    }

    public String getProp3Value() {
        return prop3Value;
    }

    public String getProp4Value() {
        return prop4Value;
    }

    public String getProp5Value() {
        return prop5Value;
    }

    public String getProp6Value() {
        return prop6Value;
    }

    public String getProp7Caption() {
        return prop7Caption;
    }

    public String getProp7Value() {
        return prop7Value;
    }

    public String getProp8Caption() {
        return prop8Caption;
    }

    public String getProp8Value() {
        return prop8Value;
    }


    private String prop3Caption;
    private String prop3Value;
    private String prop4Caption;
    private String prop4Value;
    private String prop5Caption;
    private String prop5Value;
    private String prop6Caption;
    private String prop6Value;
    private String prop7Caption;
    private String prop7Value;
    private String prop8Caption;
    private String prop8Value;

    public int getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(int analysisId) {
        this.analysisId = analysisId;
    }

    public Integer getAnalysisCodeId() {
        return analysisCodeId;
    }

    public void setAnalysisCodeId(Integer analysisCodeId) {
        this.analysisCodeId = analysisCodeId;
    }

    public String getFailedInspNotes() {
        return failedInspNotes;
    }

    public void setFailedInspNotes(String failedInspNotes) {
        this.failedInspNotes = failedInspNotes;
    }


    public String getAdrName() {
        return adrName;
    }

    public void setNobodyOnSite(boolean nobodyOnSite) {
        this.nobodyOnSite = nobodyOnSite;
    }

    public boolean getNobodyOnSite() {
        return nobodyOnSite;
    }

    /**
     * Returns the same field as getChklistId.
     */
    public int getCheckListSetId() {
        return chklistId;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDT = startDateTime;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(int status) {
        jobStatus = status;
    }

    public String getCompleteNotes() {
        return completeNotes;
    }

    public void setCompleteNotes(String completeNotes) {
        this.completeNotes = completeNotes;
    }

    /**
     * Empty rather than null by default, so getCompleteNotes returns "" when no notes were set.
     */
    private String completeNotes = "";

    public String getSignatureAltDisclaimer() {
        return signatureAltDisclaimer;
    }

    /**
     * Returns the useSignatureConfirmation field, which this class reads under this getter name
     * only.
     */
    public boolean isUseSignatureDisclaimer() {
        return useSignatureConfirmation;
    }

    private boolean useSignatureConfirmation;

    public String getTaskBackColour() {
        return taskBackColour;
    }

    public String getTaskForeColour() {
        return taskForeColour;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public void setStartLong(String startLong) {
        this.startLong = startLong;
    }

    public void setEnrouteDT(String enrouteDT) {
        this.enrouteDT = enrouteDT;
    }

    public void setEnrouteLat(String enrouteLat) {
        this.enrouteLat = enrouteLat;
    }

    public void setEnrouteLong(String enrouteLong) {
        this.enrouteLong = enrouteLong;
    }

    public void setCompleteDateTime(String completeDateTime) {
        this.completeDT = completeDateTime;
    }

    public void setCompleteLat(String completeLat) {
        this.completeLat = completeLat;
    }

    public void setCompleteLong(String completeLong) {
        this.completeLong = completeLong;
    }

    public String getStartDateTime() {
        return startDT;
    }

    public String getContactName() {
        return contactName;
    }

    public String getAlertText() {
        return alertText;
    }
    public String getAdrDirections() {
        return adrDirections;
    }

    private String adrDirections;

    /**
     * The value every lazy lookup compares against. Changing mbwId after a lookup has run does not
     * refresh that lookup's cached list.
     */
    public int getSyrinxMbwId() { return mbwId; }

    public String getRaisedDateTime() {
        return raisedDT;
    }

    public String getTypeTitle() {
        return typeDesc;
    }

    public String getDescription() {
        return jobDesc;
    }

    public String getReqDate() {
        return reqDate;
    }

    public String getRaisedBy() {
        return raisedBy;
    }

    public String getAdrLine2() {
        return adrL2;
    }

    public String getAdrLine3() {
        return adrL3;
    }

    public String getContactPhone() {
        return contactNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getCompanyName() {
        return compName;
    }

    public String getAdrLine1() {
        return adrL1;
    }

    public String getAdrTown() {
        return adrTown;
    }

    public String getAdrCounty() {
        return adrCounty;
    }

    public String getAdrPostCode() {
        return adrPostCode;
    }

    public String getDocNo() {
        return docNo;
    }

    public String getAckDateTime() {
        return ackDT;
    }

    public void setAckDateTime(String ackDateTime) {
        this.ackDT = ackDateTime;
    }

    public void setAckLat(String ackLat) {
        this.ackLat = ackLat;
    }

    public void setAckLong(String ackLong) {
        this.ackLong = ackLong;
    }

    public String getOnsiteDT() {
        return onSiteDT;
    }

    public void setOnsiteDT(String onSiteDT) {
        this.onSiteDT = onSiteDT;
    }

    public void setOnSiteLat(String onSiteLat) {
        this.onSiteLat = onSiteLat;
    }

    public void setOnSiteLong(String onSiteLong) {
        this.onSiteLong = onSiteLong;
    }

    public String getFinishWorkDT() {
        return finishWorkDT;
    }
    public void setFinishWorkDT(String finishWorkDT) {
        this.finishWorkDT = finishWorkDT;
    }

    public void setFinishWorkLat(String finishWorkLat) {
        this.finishWorkLat = finishWorkLat;
    }

    public void setFinishWorkLong(String finishWorkLong) {
        this.finishWorkLong = finishWorkLong;
    }
    public String getSignedBy() { return signedBy; }
    public String getReqTime() { return reqTime; }

    public void setSignedBy(String signedBy) {
        this.signedBy = signedBy;
    }

    public int getTaskTypeId() {
        return typeId;
    }

    public String getTimeTravelHrs() {
        return timeTravelHrs;
    }

    public void setTimeTravelHrs(String timeTravelHrs) {
        this.timeTravelHrs = timeTravelHrs;
    }

    public String getTimeTravelMins() {
        return timeTravelMins;
    }

    public void setTimeTravelMins(String timeTravelMins) {
        this.timeTravelMins = timeTravelMins;
    }

    public String getTimeWorkedHrs() {
        return timeWorkedHrs;
    }

    public void setTimeWorkedHrs(String timeWorkedHrs) {
        this.timeWorkedHrs = timeWorkedHrs;
    }

    public String getTimeWorkedMins() {
        return timeWorkedMins;
    }

    public void setTimeWorkedMins(String timeWorkedMins) {
        this.timeWorkedMins = timeWorkedMins;
    }

    public String getJobSummaryNotes() {
        return jobNotes;
    }

    public int getDocId() {
        return docId;
    }
    public String getStaffName() {return staffName;}
    /**
     * Derived only from startDT, so setStartDateTime with a null or empty string makes the job
     * report not started again.
     */
    public boolean isStarted(){
        return !Sx.IsNullorEmpty(startDT);
    }
    /**
     * Same test as isStarted, applied to enrouteDT, which setEnrouteDT fills.
     */
    public boolean isEnRoute(){
        return !Sx.IsNullorEmpty(enrouteDT);
    }
    public void setIsJobComplete(boolean isJobComplete) { this.isJobComplete = isJobComplete;}
    /**
     * True if either the flag or completeDT says complete. For example, after setCompleteDateTime
     * with a non-empty value, the result is true even if setIsJobComplete(false) was called.
     * Clearing the flag alone cannot make a job with a non-empty completeDT incomplete.
     */
    public boolean getIsJobComplete(){
        return isJobComplete || !Sx.IsNullorEmpty(completeDT);
    }

    public String getLinkedDocURL() {
        return lnkDocURL;
    }
    public Integer getLastMeterReading() { return this.lastMeterReading; }

    private String lnkDocURL;
    public int getVehicleSkiId() { return   vehicleSkiId; }
    public String getVehicleRegNo() { return   vehicleRegNo; }
    public String getAdrLat() { return  adrLat; }
    public String getAdrLong() { return  adrLong; }
    public Integer getMeterReading() {
        return meterReading;
    }
    public void setMeterReading(Integer meterReading) {
        this.meterReading = meterReading;
    }
    /**
     * Null until setMeterReading is called, so callers unboxing getMeterReading into an int must
     * handle null.
     */
    private Integer meterReading;

    public boolean isRechargeable() {
        return isRechargeable;
    }

    public void setIsRechargeable(boolean isRechargeable) {
        this.isRechargeable = isRechargeable;
    }

    private boolean isRechargeable;

    public String getServicingContactEmail() {
        return servicingContactEmail;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    private String servicingContactEmail;
    private String contactEmail;
    private String emailTo;

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    /**
     * On the first call of either overload, this fills the shared cache from
     * SxSession.getDownloadedChecklistQuestions, keeping questions whose work item id matches this
     * job. Questions added to the session later are not picked up, because the cache is never
     * cleared. It then returns those with the requested checklist number. For example, cached
     * questions numbered 1, 1, 2 and 999 give two entries for CheckListNo 1 and none for 3.
     */
    public ArrayList<SxChecklistQuestion> getChecklistQuestions(int CheckListNo){
        if (jobChecklistQuestionList == null) {
            jobChecklistQuestionList = new ArrayList<>();
            for (SxChecklistQuestion clQuestion : SxSession.getDownloadedChecklistQuestions()) {
                if (clQuestion.getWorkItemId() == this.getSyrinxMbwId()) {
                    jobChecklistQuestionList.add(clQuestion);
                }
            }
        }
        // A new list each call, so callers can add or remove entries without changing the cache.
        // The question objects themselves are still the shared ones.
        ArrayList<SxChecklistQuestion> returnList = new ArrayList<>();
        for (SxChecklistQuestion clQuestion : jobChecklistQuestionList) {
            if (clQuestion.getCheckListNo() == CheckListNo) {
                returnList.add(clQuestion);
            }
        }
        return returnList;
    }

    /**
     * Unlike the numbered overload, this returns the cache list itself, so a caller's changes to
     * it show up in every later call of both overloads.
     */
    public ArrayList<SxChecklistQuestion> getChecklistQuestions(){
        if (jobChecklistQuestionList == null) {
            jobChecklistQuestionList = new ArrayList<>();
            for (SxChecklistQuestion clQuestion : SxSession.getDownloadedChecklistQuestions()) {
                if (clQuestion.getWorkItemId() == this.getSyrinxMbwId()) {
                    jobChecklistQuestionList.add(clQuestion);
                }
            }
        }
        return jobChecklistQuestionList;
    }
    /**
     * Same two-step lookup as getChecklistQuestions(int), but its source is
     * SxSession.getCompletedChecklistQuestions and it uses a separate cache,
     * completedJobChecklistQuestionList.
     */
    public ArrayList<SxChecklistQuestion> getCompletedChecklistQuestions(int CheckListNo){
        if (completedJobChecklistQuestionList == null) {
            completedJobChecklistQuestionList = new ArrayList<>();
            for (SxChecklistQuestion clQuestion : SxSession.getCompletedChecklistQuestions()) {
                if (clQuestion.getWorkItemId() == this.getSyrinxMbwId()) {
                    completedJobChecklistQuestionList.add(clQuestion);
                }
            }
        }
        ArrayList<SxChecklistQuestion> returnList = new ArrayList<>();
        for (SxChecklistQuestion clQuestion : completedJobChecklistQuestionList) {
            if (clQuestion.getCheckListNo() == CheckListNo) {
                returnList.add(clQuestion);
            }
        }
        return returnList;
    }

    /**
     * Returns the completed-question cache itself, with the same sharing as the no-argument
     * getChecklistQuestions.
     */
    public ArrayList<SxChecklistQuestion> getCompletedChecklistQuestions(){
        if (completedJobChecklistQuestionList == null) {
            completedJobChecklistQuestionList = new ArrayList<>();
            for (SxChecklistQuestion clQuestion : SxSession.getCompletedChecklistQuestions()) {
                if (clQuestion.getWorkItemId() == this.getSyrinxMbwId()) {
                    completedJobChecklistQuestionList.add(clQuestion);
                }
            }
        }
        return completedJobChecklistQuestionList;
    }

    // Custom questions are stored under checklist number 999
    public boolean hasCustomChecklistQuestions(int mbwId){
        // This loads the cache if needed. The cached list already holds only this job's questions,
        // so the mbwId test can only pass when the argument equals getSyrinxMbwId. Any other id
        // returns false.
        for (SxChecklistQuestion question: this.getChecklistQuestions()) {
            if(question.getWorkItemId() == mbwId && question.getCheckListNo() == 999)
                return true;
        }
        return false;
    }

    /**
     * A null value means "not loaded yet". Nothing in this class sets it back to null, unlike
     * jobEmailContacts.
     */
    private ArrayList<SxChecklistQuestion> jobChecklistQuestionList;

    public int getChklistId() {
        return chklistId;
    }

    public int getChklistId2() {
        return chklistId2;
    }

    public boolean isProvisional() {
        return isProvisional;
    }

    /**
     * Decided only by chklistId being non-zero. It does not check whether any questions were
     * actually loaded for checklist 1.
     */
    public boolean hasChecklistOneQuestions(){
        return this.getChklistId() != 0;
    }

    /**
     * Same rule as hasChecklistOneQuestions, applied to chklistId2.
     */
    public boolean hasChecklistTwoQuestions(){
        return this.getChklistId2() != 0;
    }

    private ArrayList<SxProcessItem> jobProcessItemList;

    /**
     * Keeps an image only if all three tests pass: same mbwId, file type id 2, and a mode other
     * than "D". The mode test calls equals on getMode(), so each image must have a non-null mode.
     * The filtered list is built once and cached.
     */
    public ArrayList<SxImage> getImages(){
        if(jobImageList == null) {
            jobImageList = new ArrayList<>();
            for (SxImage image: SxSession.getDownloadedImages()) {
                if (image.getMbwId() == getSyrinxMbwId() && image.getFileTypeId() == 2 && !image.getMode().equals("D")) {
                    jobImageList.add(image);
                }
            }
        }
        return jobImageList;
    }

    /**
     * Same filter as getImages, applied to SxSession.getCompletedJobImages, with its own cache in
     * completedJobImageList.
     */
    public ArrayList<SxImage> getCompletedImages(){
        if(completedJobImageList == null) {
            completedJobImageList = new ArrayList<>();
            for (SxImage image: SxSession.getCompletedJobImages()) {
                if (image.getMbwId() == getSyrinxMbwId() && image.getFileTypeId() == 2 && !image.getMode().equals("D")) {
                    completedJobImageList.add(image);
                }
            }
        }
        return completedJobImageList;
    }

    private ArrayList<SxImage> jobImageList;

    private ArrayList<SxChecklistQuestion> completedJobChecklistQuestionList;

    private ArrayList<SxImage> completedJobImageList;


    // Items of this job get sequential ids in the order they were downloaded
    public ArrayList<SxProcessItem> getItems(){
        // The ids are written onto the item objects held in SxSession's list itself, not onto
        // copies. Numbering starts at 0 and counts only this job's items. For example, a session
        // list holding items for jobs A, B, A gives A's two items ids 0 and 1. The loop runs only
        // while the cache is null, so ids are assigned once per job instance.
        if(jobProcessItemList == null) {
            jobProcessItemList = new ArrayList<>();
            int i = 0;
            for (SxProcessItem item: SxSession.getDownloadedItems()) {
                    if (item.getWorkItemId() == this.getSyrinxMbwId()) {
                        item.set_id(i);
                        jobProcessItemList.add(item);
                        i++;
                    }
            }
        }
        return jobProcessItemList;
    }


    /**
     * Cache for getEmailContacts. Of all the caches here, it is the only one that can be cleared,
     * through resetEmailContacts.
     */
    private ArrayList<SxEmailContact> jobEmailContacts;

    /**
     * Builds the list on first call from SxSession.getEmailContacts, matching on work item id, and
     * returns the same list object until resetEmailContacts is called.
     */
    public ArrayList<SxEmailContact> getEmailContacts(){
        if(jobEmailContacts == null) {
            jobEmailContacts = new ArrayList<>();
            for (SxEmailContact contact: SxSession.getEmailContacts()) {
                if (contact.getWorkItemId() == this.getSyrinxMbwId()) {
                    jobEmailContacts.add(contact);
                }
            }
        }
        return jobEmailContacts;
    }

    /**
     * Clearing the cache makes the next getEmailContacts call rebuild the list from whatever
     * SxSession.getEmailContacts holds at that time.
     */
    public void resetEmailContacts() {
        this.jobEmailContacts = null;
    }
}
