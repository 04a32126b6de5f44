/*
 * Inflates the Mine tab and sends taps on its About and Help rows to those activities. Taps that
 * DateUtil reports as coming too fast are dropped.
 */
package com.eltetia.dynaConnect.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.activity.AboutActivity;
import com.eltetia.dynaConnect.activity.HelpActivity;
import com.eltetia.dynaConnect.util.DateUtil;

/**
 * Mine tab: opens the About and Help screens.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        view.findViewById(R.id.mine_ll_about).setOnClickListener(this);
        view.findViewById(R.id.mine_ll_help).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // When DateUtil.isClickTooFast() returns true the tap does nothing, so quick repeated taps
        // do not stack up screens.
        if (DateUtil.isClickTooFast()) {
            return;
        }
        // A switch on R.id values needs them to be compile-time constants, which holds in an app
        // module but not in a library module.
        switch (v.getId()) {
            case R.id.mine_ll_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.mine_ll_help:
                startActivity(new Intent(getActivity(), HelpActivity.class));
                break;
            default:
                break;
        }
    }
}
