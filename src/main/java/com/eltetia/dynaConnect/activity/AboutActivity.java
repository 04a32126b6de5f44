/*
 * Shows the About screen with its title and the app version prefixed with "V". Taps on back,
 * privacy and license views either finish the screen or open the matching activity. A tap that
 * DateUtil.isClickTooFast rejects does nothing.
 */
package com.eltetia.dynaConnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.util.DateUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initData();
        initView();
        initEvent();
    }

    private void initData() {

    }

    private void initView() {
        TextView tvTitle = findViewById(R.id.titlebar_iv_title);
        tvTitle.setText(getString(R.string.setting_about));

        TextView aboutVersion = findViewById(R.id.about_tv_version);
        // deviceUtil is created in BaseActivity.onCreate, which runs inside super.onCreate before
        // initView, so it is set here. For example, version name 1.2.0 is shown as V1.2.0.
        aboutVersion.setText("V" + deviceUtil.getVersionName(this));
    }

    private void initEvent() {

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.titlebar_iv_back:
                // Each branch checks the click throttle first, so a tap judged too fast neither
                // finishes the screen nor opens another one.
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                finish();
                break;
            case R.id.about_tv_privacy:
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                intent = new Intent(this, PrivacyPolicyActivity.class);
                startActivity(intent);
                break;
            case R.id.about_tv_license:
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                intent = new Intent(this, LicenseInformationActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
