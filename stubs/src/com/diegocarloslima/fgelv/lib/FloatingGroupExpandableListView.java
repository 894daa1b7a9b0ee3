// Stand-in for fgelv's com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView: a plain
// ExpandableListView (the group header does not float while scrolling).
package com.diegocarloslima.fgelv.lib;

import android.content.Context;
import android.widget.ExpandableListView;

public class FloatingGroupExpandableListView extends ExpandableListView {
    public FloatingGroupExpandableListView(Context context) {
        super(context);
    }
}
