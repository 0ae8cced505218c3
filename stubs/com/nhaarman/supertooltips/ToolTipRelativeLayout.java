// Stand-in for SuperToolTips' ToolTipRelativeLayout (served library 3.0.0), whose method the code calls
// by its obfuscated name a(ToolTip, View); it does what showToolTipForView does, with the real
// ToolTipView (as f).
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** showToolTipForView(ToolTip, View) */
    public f a(d_2 toolTip, View view) {
        final f toolTipView = new f(getContext());
        toolTipView.a(toolTip, view);
        addView(toolTipView);
        return toolTipView;
    }
}
