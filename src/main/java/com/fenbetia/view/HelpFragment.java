/*
 * Shows a help screen with two panels, FAQ and contact, switched by two buttons. Tapping a button
 * makes its panel visible and hides the other. It also gives that button's label the primary
 * colour and its arrow the highlighted icon, while the other pair turns gray. The two handlers set
 * the same six views in mirror image, so each tap leaves one consistent state. Which panel shows
 * before the first tap is left to the layout.
 */
package com.fenbetia.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galla.app.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenbetia.Activity.ActivityContent;

import androidx.core.content.ContextCompat;

public class HelpFragment extends Fragment {

    private RelativeLayout faqContainer;
    private RelativeLayout contactContainer;
    private RelativeLayout faqButton;
    private RelativeLayout contactButton;
    private TextView faqLabel;
    private ImageView faqImage;
    private TextView contactLabel;
    private ImageView contactImage;
    private View rootView;

    private FirebaseCrashlytics mCrashlytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add crashlytics feedback
        mCrashlytics = FirebaseCrashlytics.getInstance();
        // Tags crash reports with a fixed user id and a custom key as soon as the fragment is
        // created.
        mCrashlytics.log("Start logging!");
        mCrashlytics.setUserId("id-99999");
        mCrashlytics.setCustomKey("Email", "user@mail.example");
    }

    /**
     * Inflates the layout, sets the header title, hides the POS header and wires the two buttons.
     * The host activity must be an ActivityContent, or the casts throw.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_help, container, false);

        //set header
        ((ActivityContent) getActivity()).setHeaderTitle(getResources().getString(R.string.help_fragment_heading));
        ((ActivityContent) getActivity()).hidePosHeader();

        // All eight views must exist in fragment_help, since the handlers use them without null
        // checks.
        faqContainer = rootView.findViewById(R.id.container_faq);
        contactContainer = rootView.findViewById(R.id.container_contact_us);
        faqButton = rootView.findViewById(R.id.help_btn_faq_relative_layout);
        contactButton = rootView.findViewById(R.id.help_btn_contact_relative_layout);
        faqLabel = rootView.findViewById(R.id.help_faq_btn_label);
        faqImage = rootView.findViewById(R.id.help_faq_btn_image);
        contactLabel = rootView.findViewById(R.id.help_contact_btn_label);
        contactImage = rootView.findViewById(R.id.help_contact_btn_image);

        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFaq(v);
            }
        });

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactUs(v);
            }
        });

        return rootView;
    }

    /**
     * Each colour and drawable is resolved through the root view's context, so these handlers need
     * onCreateView to have run first.
     */
    public void showFaq(View v){
        faqContainer.setVisibility(View.VISIBLE);
        contactContainer.setVisibility(View.GONE);
        faqLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorPrimary));
        faqImage.setImageDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.icon_arroy_angle_right_danger));
        contactLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.gray_5));
        contactImage.setImageDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.icon_arrow_angle_right_gray));
    }

    /**
     * The inverse of showFaq: the contact pair gets the primary colour and the highlighted arrow,
     * and the FAQ pair gets the gray ones.
     */
    public void showContactUs(View v) {
        contactContainer.setVisibility(View.VISIBLE);
        faqContainer.setVisibility(View.GONE);
        faqLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.gray_5));
        faqImage.setImageDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.icon_arrow_angle_right_gray));
        contactLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorPrimary));
        contactImage.setImageDrawable(ContextCompat.getDrawable(rootView.getContext(), R.drawable.icon_arroy_angle_right_danger));
    }
}
