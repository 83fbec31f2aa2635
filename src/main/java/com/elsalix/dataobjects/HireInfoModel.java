/*
 * Holds three identifiers for one stock item: RFID, barcode and serial number.
 */
package com.elsalix.dataobjects;

public class HireInfoModel
{
    public String StockRFID;
    public String StockBarcode;
    public String StockSerialNo;
}
