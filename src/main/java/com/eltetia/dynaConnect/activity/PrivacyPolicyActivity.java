/*
 * Static screen that loads the privacy policy layout and sets the title bar text to the policy
 * title string; a click on the title-bar back view finishes it, and clicks on any other view are
 * ignored.
 */
package com.eltetia.dynaConnect.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eltetia.dynaConnect.R;

/**
 * 隐私政策
 *
 */
public class PrivacyPolicyActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        TextView titlebar_iv_title = findViewById(R.id.titlebar_iv_title);
        titlebar_iv_title.setText(getString(R.string.privacy_policy_about_title));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_iv_back) {//返回
            finish();
        }
    }
}
