// A small stand-in for MPAndroidChart's CombinedData, written for this project.
package com.github.mikephil.charting.data;

/**
 * Only declared as a field type by the app; it holds nothing here.
 */
public class CombinedData {
}
