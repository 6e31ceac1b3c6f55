/*
 * Wraps the base context of each activity that extends this class through
 * LocaleHelper.wrapContext, so those activities start with the adjusted locale.
 */
package com.fenbetia.Activity;

import android.content.Context;
import android.os.Bundle;

import locale.LocaleHelper;

public class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {

        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
