// Stand-in for the Zebra printer SDK (the printer is a device): the printer's command language.
package com.zebra.sdk.printer;

public enum PrinterLanguage {
	CPCL
}
