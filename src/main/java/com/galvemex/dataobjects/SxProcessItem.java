/*
 * Holds one process item as a Serializable bean: stock number, description, required, processed,
 * damaged and lost quantities, identifiers, flags, notes, location and status. The fields are
 * private and reached only through the accessors below. Some fields have both a getter and a
 * setter, while others, such as the notes, document ids and the hire and main item flags, have
 * only a getter in this class.
 */
package com.galvemex.dataobjects;

import java.io.Serializable;

public class SxProcessItem implements Serializable {
    private String stockNo;
    private String itemDesc;
    /**
     * A primitive, so the required quantity is 0.0 until set and can never be null, unlike the
     * three boxed quantities below.
     */
    private double qtyReq;
    private String serialNo;
    private String barCode;
    private String rfId;
    private String status;
    /**
     * Boxed Double fields are null until set, so a caller that unboxes the result of
     * getQtyProcessed, getQtyDamaged or getQtyLost into a double gets a NullPointerException.
     */
    private Double qtyProcessed;
    private Double qtyDamaged;
    private Double qtyLost;
    /**
     * All boolean flags default to false until a setter, where one exists, changes them.
     */
    private boolean isProcessed;
    private boolean isIndiv;
    private boolean hasMeter;
    private boolean isOffHired;
    private String docTypeCode;
    private String meterReading;
    /**
     * The three document ids are ints that default to 0 and are exposed through getters only.
     */
    private int docId1;
    private int docId2;
    private int docId3;
    private String latitude;
    private String longitude;
    /**
     * Local id, read and written through get_id and set_id.
     */
    private int _id;

    private String pickListNotes;

    private String hireItemNotes;


    private int taskTypeId;
    /**
     * Stored under this name but read and written through getWorkItemId and setWorkItemId.
     */
    private int jobId;

    private boolean isHireItem;
    private boolean isMainItem;
    private boolean isSynced;

    public String getMode() {
        return mode;
    }

    public void setMode(String Mode) {
        this.mode = Mode;
    }

    /**
     * Declared after its accessors; Java field order has no effect on them.
     */
    private String mode;

    private String noteData;

    public int getReqPhotos() {
        return reqPhotos;
    }

    private int reqPhotos ;
    private boolean photoRequired;
    /**
     * An int code kept apart from the String status field, each with its own getter and setter.
     */
    private int itemStatus;
    public String getNoteData() {
        return noteData;
    }

    public void setNoteData(String NoteData) {
        this.noteData = NoteData;
    }

    public Double getQtyProcessed() {
        return qtyProcessed;
    }

    public void setQtyProcessed(Double QtyProcessed) {
        this.qtyProcessed = QtyProcessed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String StatusString) {
        this.status = StatusString;
    }


    public String getMeterReading() {
        return meterReading;
    }

    public void setMeterReading(String MeterReading) {
        this.meterReading = MeterReading;
    }

    public String getPickListNotes(){
        return pickListNotes;
    }

    public String getHireItemNotes(){
        return hireItemNotes;
    }

    public String getSerialNo(){
        return serialNo;
    }
    public void setSerialNo(String ItemSerialNo){
        this.serialNo = ItemSerialNo;
    }

    /**
     * Reads and writes the itemDesc field.
     */
    public String getDescription(){
        return itemDesc;
    }
    public void setDescription(String ItemDesc){
        this.itemDesc = ItemDesc;
    }

    public String getStockNo(){
        return stockNo;
    }
    public void setStockNo(String ItemStockNo){
        this.stockNo = ItemStockNo;
    }

    /**
     * Reads and writes the qtyReq field.
     */
    public double getQtyRequired(){
        return qtyReq;
    }

    public void setQtyRequired(double QtyRequired){ this.qtyReq = QtyRequired;}

    public Double getQtyDamaged(){
        return qtyDamaged;
    }

    public void setQtyDamaged(Double QtyDamaged){ this.qtyDamaged = QtyDamaged;}

    public Double getQtyLost(){
        return qtyLost;
    }

    public void setQtyLost(Double QtyLost){ this.qtyLost = QtyLost;}

    public boolean isProcessed() {
        return this.isProcessed;
    }

    public void setProcessed(boolean isProcessed) {
        this.isProcessed = isProcessed;
    }

    public boolean isHasMeter() {
        return this.hasMeter;
    }

    public void setHasMeter(boolean HasMeter) {
        this.hasMeter = HasMeter;
    }

    public int getItemStatus() {
        return this.itemStatus;
    }

    public void setItemStatus(int Status) {
        this.itemStatus = Status;
    }

    /**
     * Read-only here; returns the isOffHired field, which is false unless assigned.
     */
    public boolean getIsOffHired() {
        return isOffHired;
    }

    public String getDocTypeCode(){
        return docTypeCode;
    }

    public int getTaskTypeId(){
        return taskTypeId;
    }

    public String getLatitude(){
        return latitude;
    }

    public String getLongitude(){
        return longitude;
    }

    /**
     * Coordinates are kept as plain strings, with no parsing or range check.
     */
    public void setLatitude(String Lat){
        this.latitude = Lat;
    }

    public void setLongitude(String Long){
        this.longitude = Long;
    }


    public String getBarCode() {
        return barCode;
    }

    public String getRfId() {
        return rfId;
    }

    public boolean getIsSynced() { return isSynced; }

    public void setIsSynced(boolean value) { isSynced = value; }

    public boolean isIndiv() { return isIndiv; }

    public int get_id() { return _id; }

    public void set_id(int item_Id) { _id = item_Id; }

    /**
     * Returns jobId; setWorkItemId below writes the same field.
     */
    public int getWorkItemId() {
        return jobId;
    }
    public void setWorkItemId(int workItemId) {
        this.jobId = workItemId;
    }

    public int getDocId1() {
        return docId1;
    }

    public int getDocId2() {
        return docId2;
    }

    public int getDocId3() {
        return docId3;
    }

    public boolean isPhotoRequired() {
        return photoRequired;
    }

    public boolean isHireItem () { return isHireItem; }

    public boolean isMainItem() { return  isMainItem; }
}
