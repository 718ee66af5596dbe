// Stand-in for React Native's ReactActivityDelegate: shows a plain root view named after the main
// component, in place of the React root view.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        TextView rootView = new TextView(activity);
        rootView.setText(mainComponentName);
        activity.setContentView(rootView);
    }
}
