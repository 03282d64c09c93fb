package com.briretix.hr.worktimemobilelan;

import android.view.View;
import android.widget.TextView;

import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.fragment.FragmentConfiguration;
import com.briretix.hr.worktimemobilelan.fragment.FragmentNoStatuses;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.briretix.hr.worktimemobilelan.EntryScreenTest.fragment;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    private static String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_unsuccess_config)).getText().toString();
    }

    @Test
    public void errorScreenShowsItsMessageAndItsButtonsRetryOrConfigure() throws Exception {
        TestSupport.grantPermissions();
        TestSupport.saveConfiguration("101", "alpha-key-101", "DEV-A1", "LARGE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> fragment(activity) instanceof FragmentNoStatuses);
        View first = fragment(activity).getView();
        assertEquals("The device could not be activated.", message(activity));

        // home: the screen goes and the start (the licence check) runs again
        activity.findViewById(R.id.iv_home).performClick();
        TestSupport.waitFor(() -> fragment(activity) instanceof FragmentNoStatuses && fragment(activity).getView() != first);
        assertEquals("The device could not be activated.", message(activity));

        activity.findViewById(R.id.iv_config).performClick();
        TestSupport.waitFor(() -> fragment(activity) instanceof FragmentConfiguration);
        controller.pause().stop().destroy();
    }
}
