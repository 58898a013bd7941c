// Stand-in for the host's environment (the maker's TPN library): it keeps the activity that the host sets.
package br.com.tapps.tpnlibrary;

import android.app.Activity;

public class TPNEnvironment {

    private static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        TPNEnvironment.activity = activity;
    }
}
