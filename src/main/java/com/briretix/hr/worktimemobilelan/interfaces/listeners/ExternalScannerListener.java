/*
 * Single callback that delivers a scanned card UID as a string.
 */
package com.briretix.hr.worktimemobilelan.interfaces.listeners;

public interface ExternalScannerListener {
    void nfcLogic(String uid);
}
