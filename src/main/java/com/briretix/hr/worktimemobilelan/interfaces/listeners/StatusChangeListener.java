package com.briretix.hr.worktimemobilelan.interfaces.listeners;

/**
 * Screen callbacks for showing check results. Implementations may leave reset and
 * resetActiveButton empty, as FragmentUserEntrySmall does.
 */
public interface StatusChangeListener {

    void reset();

    /**
     * change interface widgets to show the given status
     */
    void handleStatusContainers(String status);

    /**
     * change interface widgets to show the given status with a detail message
     */
    void handleStatusContainers(String status, String detail);

    /**
     * display full name of the user who has been successfully checked
     */
    void showCheckedUserName(String userName);

    /**
     * method For Handling The Status Color
     * @param blinkTimerLedSwitcher - value for differentiating between on off colors
     * @param statusBackground - received status color
     */
    void handleButtonStatusColor(int blinkTimerLedSwitcher, int statusBackground);

    /**
     * method For setting the active button to default
     */
    void resetActiveButton();
}
