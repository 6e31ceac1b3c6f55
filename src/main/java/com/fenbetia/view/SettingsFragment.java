/*
 * Settings menu screen with two rows: one opens the POS settings and the other the user profile,
 * each through the host activity's loadFragmentWithTag under its own tag. onCreateView inflates
 * the layout, sets the header title and hides the POS header, then binds the rows and registers
 * this fragment as their click listener. The host must be an ActivityContent, because every one of
 * these calls casts to it.
 */
package com.fenbetia.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.fenbetia.Activity.ActivityContent;
import com.fenbetia.Activity.UserProfileFragment;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private LinearLayout posSettingsLayout;
    private LinearLayout userSettingsLayout;

    private View rootView;

    private com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics;

    private void bindViews() {
        posSettingsLayout = rootView.findViewById(R.id.posSettingsLayout);
        userSettingsLayout = rootView.findViewById(R.id.userSettingsLayout);
    }

    /**
     * Casts the host to ActivityContent; any other host activity would throw ClassCastException
     * here.
     */
    private void openPosSettings() {
        ActivityContent mainActivity = (ActivityContent) getActivity();
        PosSettingFragment posSettingFragment = new PosSettingFragment();
        mainActivity.loadFragmentWithTag(posSettingFragment, 0L, "Pos_Settings");
    }

    private void openUserSettings() {
        ActivityContent mainActivity = (ActivityContent) getActivity();
        UserProfileFragment posSettingFragment = new UserProfileFragment();
        mainActivity.loadFragmentWithTag(posSettingFragment, 0L, "Fragment User Profile Settings");
    }

    //====================== Helper methods =========================

    private void setClickListeners() {
        posSettingsLayout.setOnClickListener(this);
        userSettingsLayout.setOnClickListener(this);
    }

    //===================== Overridden Methods =========================


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a start message and sets a user id in Crashlytics for later crash reports.
        crashlytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        // Both rows share this listener, so the clicked view's id picks the screen; any other id
        // is ignored.
        switch (v.getId()) {
            case R.id.posSettingsLayout :
                openPosSettings();
                break;

            case R.id.userSettingsLayout :
                openUserSettings();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.settings, container, false);
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.settings_fragment_heading));
        ((ActivityContent) getActivity()).hidePosHeader();
        // setClickListeners reads the fields that bindViews fills, so this order is required.
        bindViews();
        setClickListeners();
        return rootView;
    }
}
