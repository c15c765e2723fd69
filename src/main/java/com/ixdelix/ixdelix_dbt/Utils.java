package com.ixdelix.ixdelix_dbt;

import android.view.View;
import android.view.ViewGroup;

public class Utils {

    /**
     * Puts replacement where current stands in its parent, at the same place and with the same
     * layout parameters.
     */
    public static void replaceView(View current, View replacement) {
        ViewGroup parent = (ViewGroup) current.getParent();
        int index = parent.indexOfChild(current);
        parent.removeView(current);
        parent.addView(replacement, index, current.getLayoutParams());
    }
}
