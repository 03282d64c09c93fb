/*
 * Runs the compact check-in screen. It picks the active attendance status from preferences and
 * shows a status button, plus a food button when a food status is stored. Each card scan or PIN is
 * sent with activeStatus and selectedLocationId to ManageCardUIDUtil.manageUserCheck.
 * Blinking-timer callbacks flash activeButton, and when the timer finishes they restore the
 * default status. A long press on the settings icon sets securityProtocol, so the next PIN is
 * checked against the configured security PIN instead of being recorded; activeStatus,
 * activeButton and securityProtocol are shared by the click, scan, PIN and timer paths.
 */
package com.briretix.hr.worktimemobilelan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.hr.ledcolorchangelibrary.AvailableActionsEnum;
import com.briretix.hr.ledcolorchangelibrary.LedColorChange;
import com.briretix.hr.worktimemobilelan.R;
import com.briretix.hr.worktimemobilelan.activity.MainActivity;
import com.briretix.hr.worktimemobilelan.database.crud.AttendanceStatusCRUD;
import com.briretix.hr.worktimemobilelan.database.model.AttendanceStatus;
import com.briretix.hr.worktimemobilelan.database.util.CompanyConfigUtil;
import com.briretix.hr.worktimemobilelan.enums.CheckType;
import com.briretix.hr.worktimemobilelan.utils.Constants;
import com.briretix.hr.worktimemobilelan.utils.JSONUtil;
import com.briretix.hr.worktimemobilelan.utils.ManageCardUIDUtil;
import com.briretix.hr.worktimemobilelan.utils.PreferencesUtil;

import org.json.JSONObject;

import java.util.stream.Collectors;

public class FragmentUserEntrySmall extends BaseFragmentUserEntry {

    //bottom status button
    private LinearLayout llStatus, llFood;
    private ImageView ivStatus;
    private TextView tvStatus, tvFood;
    private RelativeLayout rlSpace;
    private LinearLayout activeButton;


    /**
     * Set as a side effect of getConfigStatus; initViewWidgets reads it, so
     * provideYourFragmentView must have run first.
     */
    private CheckType checkType;

    @Override
    public View provideYourFragmentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        //set default status of the app
        activeStatus = getConfigStatus();

        return inflater.inflate(R.layout.fragment_user_entry_small, parent, false);
    }

    //if checkType is ACCESS_CONTROL, default status is Integer.MIN_VALUE, otherwise the stored access control status
    private int getConfigStatus(){
        // Any check type other than ACCESS_CONTROL falls through to the stored
        // accessControlStatus, which is 0 when unset.
        checkType = CheckType.getEnumByValue(PreferencesUtil.getStringPreference(getActivity(), "checkType", ""));
        if(checkType == CheckType.ACCESS_CONTROL){
            // In access-control mode this value becomes activeStatus and no selectable status
            // button is shown.
            return Integer.MIN_VALUE;
        } else {
            return PreferencesUtil.getIntPreference(getActivity(), "accessControlStatus", 0);
        }
    }

    @Override
    public void initViewWidgets() {

        handleStatusContainers(rlMessageContainer, getString(R.string.fragment_user_status_scan_card));

        //bottom status button
        llStatus = (LinearLayout) rootView.findViewById(R.id.ll_status);
        ivStatus = (ImageView) rootView.findViewById(R.id.iv_status);
        tvStatus = (TextView) rootView.findViewById(R.id.tv_status);
        rlSpace = (RelativeLayout) rootView.findViewById(R.id.rl_space);
        llFood = (LinearLayout) rootView.findViewById(R.id.ll_food);
        tvFood = (TextView) rootView.findViewById(R.id.tv_food);

        //on loading viewing fragment
        rlSpace.setVisibility(View.GONE);
        llFood.setVisibility(View.GONE);
        // The stored statuses give the labels and colours; a status they lack keeps its default.
        STATUSES_HMAP.putAll(AttendanceStatusCRUD.getAll().stream().collect(Collectors.toMap(AttendanceStatus::getStatus, s -> s)));
        // The status button is hidden here, but activeButton is still pointed at it below, so
        // blinking changes the background of a hidden view.
        if(checkType == CheckType.ACCESS_CONTROL){
            llStatus.setVisibility(View.GONE);
        } else {
            llStatus.setVisibility(View.VISIBLE);
            // Icon and label are both looked up by activeStatus, so the status must have an entry
            // in both maps.
            ivStatus.setImageResource(STATUS_ICONS.get(activeStatus));
            tvStatus.setText(STATUSES_HMAP.get(activeStatus).getLabel());
            AttendanceStatus foodStatus = AttendanceStatusCRUD.getByStatus(Constants.STATUS_FOOD);
            // Click listeners are attached only when a food status is stored; without one the
            // status button is shown but has no click handler.
            if(foodStatus != null){
                rlSpace.setVisibility(View.VISIBLE);
                llFood.setVisibility(View.VISIBLE);
                tvFood.setText(foodStatus.label);

                llStatus.setOnClickListener(new DefaultClickListener());
                llFood.setOnClickListener(new DefaultClickListener());
            }
        }
        activeButton = llStatus;

        initializeSecurityTyping();
    }


    private void initializeSecurityTyping() {
        ivSettings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Set before fetching admin cards so the next onPinEntered is treated as the
                // security PIN and button clicks are ignored; returning true consumes the long
                // press.
                securityProtocol = true;
                getCompanyAdminCards(true);
                return true;
            }
        });
    }

    @Override
    public void nfcLogic(String uid) {

        // A scan rejected by validateLayoutOnNCFScan is dropped without sending any request.
        uid = removeLeadingZeros(uid);
        if(!validateLayoutOnNCFScan(uid)) return;

        // The card travels as {"cardNum": uid}; onPinEntered uses the same call with an mdbPin key
        // instead.
        JSONObject json = new JSONObject();
        JSONUtil.addToJSONObject(json, "cardNum", uid);
        ManageCardUIDUtil.manageUserCheck(FragmentUserEntrySmall.this, activeStatus, selectedLocationId, json);
    }

    @Override
    public void handleOnBeforeBlinkingTimer() {
        //empty method
    }

    @Override
    public void handleBlinkingTimerTick(long millisUntilFinished, long countDownInterval, int resultColor) {
        // Integer division counts remaining intervals: 2000/500 = 4 (even) shows resultColor and
        // 1500/500 = 3 (odd) shows the gradient, so the button alternates on each tick.
        // countDownInterval must be nonzero.
        int value = (int) (millisUntilFinished / countDownInterval);
        handleButtonStatusColor(value, resultColor);
    }

    @Override
    public void handleBlinkingTimerFinish() {
        // After blinking the LED returns to ACTIVE, the prompt goes back to scan-card and the
        // status button is reselected, so a food selection lasts until here.
        LedColorChange.changeActiveLedColor(AvailableActionsEnum.ACTIVE);
        handleStatusContainers(getActivity().getString(R.string.fragment_user_status_scan_card));
        setDefaultStatus();
    }

    @Override
    public void handlePinKeyboardOpen() {
        //empty method
    }

    @Override
    public void reset() {
        // empty method
    }

    @Override
    public void handleStatusContainers(String tag) {
        handleStatusContainers(rlMessageContainer, tag);
    }

    @Override
    public void handleStatusContainers(String tag, String message) {
        handleStatusContainers(rlMessageContainer, tag, message);
    }

    @Override
    public void handleButtonStatusColor(int value, int colorId) {
        // Guards calls made before initViewWidgets has set activeButton.
        if(activeButton != null){
            activeButton.setBackgroundResource(value % 2 == 0 ? colorId : R.drawable.drw_button_gradient);
        }
    }

    @Override
    public void resetActiveButton() {
        // empty method
    }


    @Override
    public void showCheckedUserName(String userName) {
        tvStatusCheckSuccessfulUser.setText(userName);
    }

    @Override
    public void onPinEntered(String enteredPin) {
        if(securityProtocol){
            // Cleared first, so each long press allows exactly one PIN attempt whether it matches
            // or not.
            securityProtocol = false;
            String pin = CompanyConfigUtil.getStringValue("configSecurityPin");
            // enteredPin must be non-null, and opening the configuration needs the host activity
            // to be a MainActivity.
            if(enteredPin.equals(pin)){
                ((MainActivity) getActivity()).goToConfigurationFragment();
            } else {
                Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_wrong_pin), Toast.LENGTH_LONG).show();
            }
        } else {
            // A PIN entered while the blinking timer still runs is refused rather than sent, so a
            // new check cannot start over an unfinished one.
            if (blinkingTimer != null && blinkingTimer.isTimerRunning()) {
                Toast.makeText(getActivity(), getString(R.string.fragment_user_toast_save_procedure_not_finished), Toast.LENGTH_LONG).show();
            } else {
                JSONObject json = new JSONObject();
                JSONUtil.addToJSONObject(json, "mdbPin", enteredPin);
                ManageCardUIDUtil.manageUserCheck(FragmentUserEntrySmall.this, activeStatus, selectedLocationId, json);
            }
        }
    }


    @Override
    public void onDialogDismissed() {
        // Dismissing the keyboard also leaves security mode, so a cancelled admin PIN does not
        // affect the next entry.
        popupPinKeyboard.dissmiss();
        securityProtocol = false;
    }

    private void setDefaultStatus(){
        llStatus.setBackgroundResource(R.drawable.drw_button_gradient_clicked);
        llFood.setBackgroundResource(R.drawable.drw_button_gradient);
        // Re-reading preferences means a changed accessControlStatus takes effect at the next
        // reset.
        activeStatus = getConfigStatus();
        activeButton = llStatus;
    }

    /**
     * One class serves both buttons and dispatches on the clicked view's id.
     */
    class DefaultClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Status switches are ignored while the security PIN is pending.
            if(securityProtocol) return;
            switch (v.getId()){
                case R.id.ll_food:
                    llStatus.setBackgroundResource(R.drawable.drw_button_gradient);
                    llFood.setBackgroundResource(R.drawable.drw_button_gradient_clicked);
                    // Food stays active until a status click or the blinking timer's finish calls
                    // setDefaultStatus.
                    activeStatus = Constants.STATUS_FOOD;
                    activeButton = llFood;
                    break;
                case R.id.ll_status:
                    setDefaultStatus();
                    break;
            }
        }
    }
}
