/*
 * Starts the activity with a saved LARGE configuration behind a refused licence, then checks the
 * error screen's message and its two buttons. Home reruns the start and shows the same error
 * again, and config leaves for the configuration screen.
 */
package com.briretix.hr.worktimemobilelan;

import android.view.View;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.FragmentConfiguration;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.briretix.hr.worktimemobilelan.TestSupport.errorMessage;
import static com.briretix.hr.worktimemobilelan.TestSupport.screen;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    @Test
    public void errorScreenShowsItsMessageAndItsButtonsRetryOrConfigure() throws Exception {
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = TestSupport.startRefused();
        MainActivity activity = controller.get();
        // The first screen's view is kept so the wait below can tell a rebuilt error screen from
        // the old one, since both have the same class and message.
        View first = screen(activity).getView();
        assertEquals("The device could not be activated.", errorMessage(activity));

        // home: the screen goes and the start (the licence check) runs again
        activity.findViewById(R.id.iv_home).performClick();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentNoStatuses && screen(activity).getView() != first);
        assertEquals("The device could not be activated.", errorMessage(activity));

        activity.findViewById(R.id.iv_config).performClick();
        TestSupport.waitFor(() -> screen(activity) instanceof FragmentConfiguration);
        TestSupport.end(controller);
    }
}
