// Stand-in for androidx.appcompat.app.AppCompatActivity: a plain android.app.Activity whose
// support fragment manager is the framework one.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper per call, unlike androidx.
        return new FragmentManager(getFragmentManager());
    }
}
