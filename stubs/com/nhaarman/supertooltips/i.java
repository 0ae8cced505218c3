// Stand-in for the obfuscated SuperToolTips click callback (com.nhaarman.supertooltips.ToolTipView
// .OnToolTipViewClickedListener of the served library 3.0.0); f hands the real callback on to a().
package com.nhaarman.supertooltips;

public interface i {
    void a();
}
