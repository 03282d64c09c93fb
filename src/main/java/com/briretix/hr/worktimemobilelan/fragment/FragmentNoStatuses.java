/*
 * Shows the screen for a device with no statuses. Its HTML contact text is filled with the stored
 * company and device IDs. Configuration and home buttons route through MainActivity. Callers can
 * swap the text through setFragmentMessage once the view exists.
 */
package com.briretix.hr.worktimemobilelan.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.utils.DeviceUtils;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

public class FragmentNoStatuses extends Fragment implements View.OnClickListener {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_no_statuses, container, false);
        initWigets();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initWigets() {
        rootView.findViewById(R.id.iv_config).setOnClickListener(this);
        rootView.findViewById(R.id.iv_home).setOnClickListener(this);

        // Arguments are passed company ID first, then device ID, so their order must match the
        // placeholder order in the string resource.
        final String contactUsFormat = getResources().getString(
                R.string.user_entry_no_status_contact_us,
                PreferencesUtil.getStringPreference(getActivity(), "companyId"),
                PreferencesUtil.getStringPreference(getActivity(), "deviceId"));

        ((TextView) rootView.findViewById(R.id.tv_unsuccess_config)).setText(Html.fromHtml(contactUsFormat));

        DeviceUtils.setCopyRightText(getActivity(), rootView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_config:
                ((MainActivity) getActivity()).goToConfigurationFragment();
                break;
            case R.id.iv_home:
                // The home button passes this fragment to MainActivity.changeFragment.
                changeFragmentToMain();
                break;
        }
    }

    private void changeFragmentToMain() {
        ((MainActivity) getActivity()).changeFragment(this);
    }

    public void setFragmentMessage(String message) {
        // Before onCreateView the view is null, so a message sent then is dropped. If the view is
        // recreated, initWigets restores the default contact text.
        if (rootView != null) {
            ((TextView) rootView.findViewById(R.id.tv_unsuccess_config)).setText(Html.fromHtml(message));
        }
    }
}
