/*
 * Date-picker dialog that limits the choice to the seven days up to and including today. The
 * chosen date is formatted as dd/MM/yyyy and delivered to the target fragment's onActivityResult
 * with RESULT_OK. It is sent under "selectedEndDate" when the "header" argument is "endDate", and
 * under "selectedDate" otherwise. The caller must set a target fragment and request code before
 * showing the dialog.
 */
package com.fenbetia.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private FirebaseCrashlytics crashlytics;
    /**
     * Only year, month and day are set in onDateSet, so the time of day stays at the instance's
     * creation time. The dd/MM/yyyy format drops it anyway.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Static, so the value is shared by every instance. It is only overwritten when arguments are
     * present, so a dialog created without arguments keeps the previous dialog's header.
     */
    private static String header = "";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(this.getArguments() != null) {
            this.header = this.getArguments().getString("header", "");
        }


        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Calendar min = Calendar.getInstance();


        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), this, year, month, day);

// set the maximum date to be today's date (avoid future dates)

        dpDialog.getDatePicker().setMaxDate(min.getTimeInMillis());
        // The maximum date was taken from min before this shift, so the range runs from now back
        // seven days. For example, a dialog opened on the 15th allows the 8th through the 15th.
        min.add(Calendar.DAY_OF_YEAR, -7);
        min.getTime();
// set the minimum date to be a week ago
        dpDialog.getDatePicker().setMinDate(min.getTimeInMillis());

        return dpDialog;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.crashlytics = FirebaseCrashlytics.getInstance();
        this.crashlytics.log("Start logging!");
        this.crashlytics.setUserId("id-99999");
    }

    @Override
    public void onDateSet(DatePicker datePicker, int i, int j, int k) {
        // i is the year, j the zero-based month as Calendar uses it, and k the day. Picking the
        // 5th of the third month gives j = 2 and the string "05/03/" followed by the year.
        calendar.set(Calendar.YEAR, i);
        calendar.set(Calendar.MONTH, j);
        calendar.set(Calendar.DAY_OF_MONTH, k);

        // Locale.ENGLISH keeps the digits and separators fixed regardless of the device's
        // language, so receivers can parse the string the same way everywhere.
        String dateString = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(calendar.getTime());

        Log.d("DatePickerFragment", "onDateSet: " + dateString);
        Log.d("header", "onDateSet: " + this.header);
        // Only the exact value "endDate" selects the end-date key. Any other header, including the
        // empty default, delivers "selectedDate".
        if(this.header.equals("endDate"))
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("selectedEndDate", dateString));
        else
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("selectedDate", dateString));
    }


}
