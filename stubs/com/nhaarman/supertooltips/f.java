// Stand-in for the obfuscated SuperToolTips tooltip view (com.nhaarman.supertooltips.ToolTipView of the
// served library 3.0.0), only the members the code calls; it is the real view under this name.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.view.View;

public class f extends ToolTipView {

    public f(Context context) {
        super(context);
    }

    /** setToolTip(ToolTip, View) */
    public void a(d_2 toolTip, View view) {
        setToolTip(toolTip, view);
    }

    /** remove() */
    public void a() {
        remove();
    }

    /** setOnToolTipViewClickedListener with the obfuscated no-argument callback */
    public void setOnToolTipViewClickedListener(final i listener) {
        setOnToolTipViewClickedListener(listener == null ? null : new OnToolTipViewClickedListener() {
            @Override
            public void onToolTipViewClicked(ToolTipView toolTipView) {
                listener.a();
            }
        });
    }
}
