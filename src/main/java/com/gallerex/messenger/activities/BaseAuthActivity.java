package com.gallerex.messenger.activities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;

/**
 * Base of the registration screen: a secondary (confirmation) panel slides in over the form and
 * out again. Back closes the panel before it leaves the screen.
 */
public abstract class BaseAuthActivity extends BaseActivity {

    private boolean shown = false;

    /** The sliding panel. */
    protected abstract View getWrapperView();

    /** Fills the panel's text before it slides in. */
    protected void updateConfirmText() {
    }

    /** Slides the panel in (true) or out (false). */
    protected void onShownChanged(final boolean shown) {
        final View wrapper = getWrapperView();
        if (wrapper == null || this.shown == shown) {
            return;
        }
        this.shown = shown;
        final int duration = getResources().getInteger(R.integer.registration_slide_anim_duration);
        final int width = Math.max(wrapper.getWidth(), getResources().getDisplayMetrics().widthPixels);
        wrapper.animate().cancel();
        if (shown) {
            updateConfirmText();
            final View focus = getCurrentFocus();
            if (focus != null) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
            wrapper.setTranslationX(width);
            wrapper.setVisibility(View.VISIBLE);
            wrapper.animate().translationX(0).setDuration(duration).start();
        } else {
            wrapper.animate().translationX(width).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (!BaseAuthActivity.this.shown) {
                        wrapper.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        if (shown) {
            onShownChanged(false);
        } else {
            super.onBackPressed();
        }
    }
}
