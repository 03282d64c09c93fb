/*
 * Shows the screen for a device with no JWT. Its text is built from a resource format filled with
 * the stored device ID and rendered as HTML. A configuration button hands control to MainActivity.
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

public class FragmentNoJwt extends Fragment implements View.OnClickListener {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before initWigets runs, because every lookup there searches inside
        // it.
        rootView = inflater.inflate(R.layout.fragment_no_jwt, container, false);
        initWigets();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void initWigets() {
        rootView.findViewById(R.id.iv_config).setOnClickListener(this);

        // The device ID from preferences fills the resource's placeholder, and Html.fromHtml turns
        // any markup in the resource into styled text.
        final String contactUsFormat = getResources().getString(
                R.string.user_entry_no_jwt_contact_us,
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
            default:
                break;
        }
    }

    private void changeFragmentToMain() {
        ((MainActivity) getActivity()).changeFragment(this);
    }
}
