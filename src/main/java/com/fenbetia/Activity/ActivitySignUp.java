/*
 * Hosts the sign-up flow, showing one fragment at a time in frameContainer. onCreate sets up the
 * fragment manager and, on a fresh start only, installs the sign-up fragment. It then swaps in the
 * mobile verification fragment when the launching intent carries TYPE "nextStepSkipped". The
 * public show methods replace the current fragment with the OTP, change-password or store-code
 * fragment, each with the same slide animations. They rely on onCreate having set the fragment
 * manager.
 */
package com.fenbetia.Activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ActivitySignUp extends BaseActivity{

    /**
     * Holds this instance's fragment manager, set in onCreate.
     */
    private androidx.fragment.app.FragmentManager fragmentManager;
    private FirebaseCrashlytics crashlytics;

    /**
     * Passes the caller's bundle unchanged as the OTP fragment's arguments; with no back-stack
     * entry, back does not return to the replaced fragment.
     */
    public void showSubmitOtpFragment(Bundle data){
        Fragment fragment = new ForgotOtpFragment();
        fragment.setArguments(data);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                .replace(R.id.frameContainer, fragment, "Submit_otp")
                .commit();
    }

    public void showChangePasswordFragment(Bundle data){
        Fragment fragment = new ChangePasswordFragment();
        fragment.setArguments(data);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                .replace(R.id.frameContainer, fragment, "ChangePwdFragment")
                .commit();
    }

    /**
     * Wraps the store detail string under "storeDetailObj", with TYPE "StoreDetail", for the
     * store-code fragment.
     */
    public void showRegistrationSuccessFragment(String storeDetail){
        Fragment fragment = new StoreCodeFragment();
        Bundle data = new Bundle();
        data.putString("TYPE", "StoreDetail");
        data.putString("storeDetailObj",storeDetail);
        fragment.setArguments(data);
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                .replace(R.id.frameContainer, fragment, "Registration Sucessful")
                .commit();
    }

    @Override
    public void onBackPressed() {

        fragmentManager
                .findFragmentByTag("SignUp_Fragment");

        fragmentManager
                .findFragmentByTag("Submit_otp");

        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("Start logging!");
        crashlytics.setUserId("id-99999");
        crashlytics.setCustomKey("Phone", "new user");

        setContentView(R.layout.activity_signup);


        fragmentManager = getSupportFragmentManager();

        // Show the first fragment only on a fresh start
        if (savedInstanceState == null) {

            fragmentManager
                    .beginTransaction()
                    .replace(R.id.frameContainer,
                            new SignUpFragment(),
                            "Select User Type Fragment").commit();
        } //end if

        // Runs after the first commit in the same onCreate, so for "nextStepSkipped" the
        // verification fragment replaces the sign-up fragment before either is seen; the null
        // checks ensure Type is non-null for equals below.
        if (savedInstanceState == null && getIntent() != null && getIntent().hasExtra("TYPE")
            && getIntent().getExtras().getString("TYPE") != null) {
            String Type = getIntent().getExtras().getString("TYPE");
            if (Type.equals("nextStepSkipped")) {
                androidx.fragment.app.Fragment fragment = new VerifyMobileFragment();
                Bundle b = new Bundle();
                b.putString("TYPE", "nextStepSkipped");
                // METHOD is copied from the intent as is, and is null when the intent lacks it.
                b.putString("METHOD", getIntent().getExtras().getString("METHOD"));
                fragment.setArguments(b);
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.right_enter, R.anim.left_out)
                        .replace(R.id.frameContainer, fragment, "VerifyFragment")
                        .commit();
            }
        }
    }
}
