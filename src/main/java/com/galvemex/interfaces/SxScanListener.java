package com.galvemex.interfaces;

/**
 * Indicates that a barcode has been scanned
 */
public interface SxScanListener {
    /**
     * Called once a barcode is read, with its scanned text.
     */
    void BarcodeScanned(String barcode);
}
