/*
 * Mutable email message fields, with an optional signature image attachment.
 */
package com.galvemex.dataobjects;

public class SxEmail {
	public String RecipientsTo;
	public String RecipientsCC;
	public String RecipientsBCC;
	public String Subject;
	public String Body;
	public SxImage SignatureAttachment;
}
