/*
 * Defines the checked exceptions of the payment code: a base EZPException and subclasses for
 * config, data-preparation, init and network-timeout failures. The base keeps its message in its
 * own field instead of passing it to Exception, so getMessage returns null and toString carries
 * the text. printStackTrace logs that text through logError instead of printing a trace.
 */
package com.quarera.ezpayment.core;

import com.quarera.ezpayment.login.ConfigHelper;

public class EZPaymentExceptions extends ConfigHelper {

  public static class EZPException extends Exception {
    private String message;
    
    public EZPException(String message2) {
      this.message = message2;
    }
    
    @Override
    public void printStackTrace() {
      EZPaymentExceptions.logError(this.message);
    }
    
    @Override
    public String toString() {
      return this.message;
    }
  }
  
  public static class EZPExceptionConfigError extends EZPException {
    public EZPExceptionConfigError(String arg0) {
      super(arg0);
    }
  }
  
  public static class EZPExceptionDataPrepareFailed extends EZPException {
    public EZPExceptionDataPrepareFailed(String arg0) {
      super(arg0);
    }
  }
  
  public static class EZPExceptionInitFailed extends EZPException {
    /**
     * The constructor leaves these two fields at 0 and null.
     */
    public int errorCode;
    public String errorReason;
    
    public EZPExceptionInitFailed(String error) {
      super(error);
    }
  }
  
  public static class EZPExceptionNetworkTimeout extends EZPException {
    public EZPExceptionNetworkTimeout(String arg0) {
      super(arg0);
    }
  }
  
}
