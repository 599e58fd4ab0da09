/*
 * Callbacks through which Printer reports its connection, status, text results and close events.
 */
package com.torvavo.obj;

import java.util.Calendar;

public interface PrinterInterface {
    void onPrinterConnted();
    void onPrinterTextResult(String PrinterMsg);
    void onPrinterClose();
    void onPrinterStatusChange(boolean isComportOpen, boolean isStatusOK, String statusResult, Calendar statusTime);
}
