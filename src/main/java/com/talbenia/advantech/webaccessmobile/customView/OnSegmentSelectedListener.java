/*
 * Callback that receives the zero-based index of a tapped segment.
 */
package com.talbenia.advantech.webaccessmobile.customView;

public interface OnSegmentSelectedListener {
    void onSegmentSelected(int ix);
}
