// A small stand-in for microlog4android's PropertyConfigurator, written for this project.
package com.google.code.microlog4android.config;

import android.content.Context;

/**
 * Nothing logs through microlog here, so configure() has nothing to set up.
 */
public class PropertyConfigurator {

    public static PropertyConfigurator getConfigurator(Context context) {
        return new PropertyConfigurator();
    }

    public void configure() {
    }
}
