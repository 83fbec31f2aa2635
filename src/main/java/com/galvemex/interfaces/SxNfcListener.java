package com.galvemex.interfaces;

/**
 * Indicates that an NFC tag has been scanned
 */
public interface SxNfcListener {
    /**
     * Hex string of the NFC tag ID
     * @param tagID Hex string of the NFC tag ID
     */
    void NfcTagScanned(String tagID);
}
