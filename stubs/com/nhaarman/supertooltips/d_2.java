// Stand-in for the obfuscated SuperToolTips ToolTip builder (com.nhaarman.supertooltips.ToolTip of the
// served library 3.0.0), only the members the code calls; each one hands on to the real builder.
package com.nhaarman.supertooltips;

import android.view.View;

public class d_2 extends ToolTip {

    /** withText(CharSequence) */
    public d_2 a(CharSequence text) {
        withText(text);
        return this;
    }

    /** withColor(int) */
    public d_2 a(int color) {
        withColor(color);
        return this;
    }

    /** withContentView(View) */
    public d_2 a(View view) {
        withContentView(view);
        return this;
    }

    /** withAnimationType(AnimationType) */
    public d_2 a(e animationType) {
        withAnimationType(animationType.type);
        return this;
    }

    /** withShadow() */
    public d_2 a() {
        withShadow();
        return this;
    }

    /** withoutShadow() */
    public d_2 b() {
        withoutShadow();
        return this;
    }
}
