/*
 * Static screen that loads the license layout and sets the title bar text to the license string; a
 * click on the title-bar back view finishes it, and clicks on any other view are ignored.
 */
package com.eltetia.dynaConnect.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eltetia.dynaConnect.R;

/**
 * 许可信息
 *
 */
public class LicenseInformationActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_information);

        TextView titlebar_iv_title = findViewById(R.id.titlebar_iv_title);
        titlebar_iv_title.setText(getString(R.string.license));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.titlebar_iv_back) {//返回
            finish();
        }
    }
}
