// A small stand-in for MPAndroidChart's Description, written for this project.
package com.github.mikephil.charting.components;

public class Description {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getText() {
        return "Description Label";
    }
}
