/*
 * Gives every tab fragment toast helpers that ignore empty messages and turn toast failures into a
 * printed stack trace.
 */
package com.eltetia.dynaConnect.fragment;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * Base for the app's tabs: short and long toasts on the hosting activity, as BaseActivity has.
 */
public class BaseFragment extends Fragment {

    public void MyToast(String message) {
        // A null or empty message shows nothing.
        if (!TextUtils.isEmpty(message)) {
            try {
                // getActivity() is null while the fragment is detached; any exception from
                // building the toast is printed instead of thrown.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void MyLongToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            try {
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
