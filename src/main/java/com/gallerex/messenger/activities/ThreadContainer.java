package com.gallerex.messenger.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.gallerex.messenger.R;

/**
 * The main screen's body: the chat underneath and the inbox panel (R.id.inbox_panel) over it. The
 * panel slides away to show the chat and back to show the inbox. threadView is the inbox row of
 * the chat on screen, shown activated.
 */
public class ThreadContainer extends FrameLayout
{
    private static final int SLIDE_DURATION = 250;

    private View panel;

    private View threadView;

    public ThreadContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        panel = findViewById(R.id.inbox_panel);
    }

    public boolean isPanelOpen()
    {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void openPanel(boolean animate)
    {
        MainNavigationActivity.panelState.open = true;
        panel.animate().cancel();
        panel.setVisibility(View.VISIBLE);
        if (animate)
        {
            panel.setTranslationX(-getWidth());
            panel.animate().translationX(0).setDuration(SLIDE_DURATION).start();
        }
        else
        {
            panel.setTranslationX(0);
        }
    }

    public void closePanel(boolean animate)
    {
        MainNavigationActivity.panelState.open = false;
        panel.animate().cancel();
        if (animate)
        {
            panel.animate().translationX(-getWidth()).setDuration(SLIDE_DURATION).withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!MainNavigationActivity.panelState.open)
                    {
                        panel.setVisibility(View.GONE);
                    }
                }
            }).start();
        }
        else
        {
            panel.setVisibility(View.GONE);
        }
    }

    public View getThreadView()
    {
        return threadView;
    }

    public void setThreadView(View row)
    {
        if (threadView != null)
        {
            threadView.setActivated(false);
        }
        threadView = row;
        if (threadView != null)
        {
            threadView.setActivated(true);
        }
    }
}
