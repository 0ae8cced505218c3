// Stand-in for the obfuscated SuperToolTips animation type (com.nhaarman.supertooltips.ToolTip.AnimationType
// of the served library 3.0.0); each constant names the real one.
package com.nhaarman.supertooltips;

public enum e {
    FROM_MASTER_VIEW(ToolTip.AnimationType.FROM_MASTER_VIEW),
    FROM_TOP(ToolTip.AnimationType.FROM_TOP),
    NONE(ToolTip.AnimationType.NONE);

    final ToolTip.AnimationType type;

    e(ToolTip.AnimationType type) {
        this.type = type;
    }
}
