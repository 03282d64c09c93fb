/*
 * Listener contract whose single method receives a String for the implementer to act on.
 */
package com.briretix.hr.worktimemobilelan.listener;

public interface ExternalScannerListener {
    public void nfcLogic(String s);
}
