// Stand-in for androidx.fragment.app.Fragment: the framework android.app.Fragment, whose
// lifecycle its activity's FragmentManager drives.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
