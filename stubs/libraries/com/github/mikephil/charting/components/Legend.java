// Stand-in for MPAndroidChart (v2 API), written for this app; holds only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The legend below the chart: a colour box and the label of each data set, drawn while enabled.
 */
public class Legend extends ComponentBase {
}
