/*
 * Thank-you screen after registration that shows a store code passed in the arguments, lets the
 * user copy it to the clipboard, and links to the login screen. onCreateView reads the code, then
 * shows or hides the code views, then binds both click targets. showStoreCode must find the views
 * before bindListeners uses them.
 */
package com.fenbetia.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;

import app.util.AppUtils;

public class StoreCodeFragment extends Fragment implements View.OnClickListener {

    private Context hostContext;
    private View rootView;
    private TextView loginPageLink;
    private Button copyButton;
    /**
     * Stays empty unless TYPE is StoreDetail; an empty code hides both the code text and the copy
     * button.
     */
    private String storeCode = "";
    private ClipboardManager clipboardManager;
    private ClipData clipData;


    private com.google.firebase.crashlytics.FirebaseCrashlytics mFirebaseAnalytics;

    private void readStoreDetail(){
        if(getArguments() != null) {
            if (getArguments().containsKey("TYPE")) {
                if (getArguments().getString("TYPE", null) != null && getArguments().getString("TYPE").equals("StoreDetail")) {
                    try {
                        // The argument is used as a plain string and is not parsed as JSON.
                        storeCode = getArguments().getString("storeDetailObj");
                    } catch (Exception e){

                    }

                }
            }
        }

    }

    private void copyStoreCode(){
        clipboardManager = (ClipboardManager)  hostContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the raw code under the label text, and the toast follows unconditionally.
        clipData = ClipData.newPlainText("text",this.storeCode);
        clipboardManager.setPrimaryClip(clipData);
        AppUtils.showToast(hostContext,getResources().getString(R.string.store_code_copied));
    }

    private void showStoreCode(){
        loginPageLink = rootView.findViewById(R.id.login_page);
        loginPageLink.setClickable(true);
        copyButton = rootView.findViewById(R.id.copyStoreCodeText);
        TextView storeCodeText = rootView.findViewById(R.id.store_code_text_msg);
        if (this.storeCode.equals("")){
            storeCodeText.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        } else {
            // The code follows the store_code label and one space; for example, a code of 4821
            // appears as the label, a space, then 4821.
            storeCodeText.setText(getResources().getString(R.string.store_code) +" "+this.storeCode);
        }
    }

    private void goToLogin(){
        Intent intent = new Intent(getActivity(), ActivityLogin.class);
        // CLEAR_TOP together with finish() removes this thank-you screen from the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    private void bindListeners(){
        loginPageLink.setOnClickListener(this);
        // copyButton is registered even when hidden; a GONE view receives no taps, so the copy
        // action is then unreachable.
        copyButton.setOnClickListener(this);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.hostContext =context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();

        mFirebaseAnalytics.log("Start logging!");
        mFirebaseAnalytics.setUserId("id-99999");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.login_page:
                goToLogin();
                break;

            case R.id.copyStoreCodeText:
                copyStoreCode();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: readStoreDetail sets storeCode before showStoreCode checks it, and
        // showStoreCode assigns the views that bindListeners needs.
        rootView = inflater.inflate(R.layout.register_sucess_thankyou_page, container, false);
        readStoreDetail();
        showStoreCode();
        bindListeners();
        return rootView;
    }
}
