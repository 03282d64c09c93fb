/*
 * Headless activity that the crash handler starts with the stack trace in the "bugReport" extra.
 * It mails the trace when MobileNetworkUtil.checkMobileNetwork returns true and otherwise stores
 * it in the local database, then finishes without setting any content view.
 */
package com.cybedex.hr.exceptionlibrary.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cybedex.hr.exceptionlibrary.exception.MicroSaurusExceptionHandler;
import com.cybedex.hr.exceptionlibrary.utils.MobileNetworkUtil;

public class ExceptionActivity
  extends Activity
{
  /**
   * Keys for the dialog texts that the handler puts in the launching intent; this class declares
   * them but reads none.
   */
  public static final String DIALOG_HEADER = "bugreport_dialogheader";
  public static final String DIALOG_QUESTION = "options_bugreport_question";
  public static final String DIALOG_SEND = "options_bugreport_send";
  public static final String DIALOG_DONT_SEND = "options_bugreport_dontsend";
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setupActivity();
  }
  
  private void setupActivity()
  {
    if (!MobileNetworkUtil.checkMobileNetwork(getApplicationContext())) {
      MicroSaurusExceptionHandler.saveToDatabase(getIntent().getExtras().getString("bugReport"), this);
    } else {
      MicroSaurusExceptionHandler.sendEmail(getIntent().getExtras().getString("bugReport"), this);
    }
    finish();
  }
}
