/*
 * Label for an inactive group status: 20sp text, 10px padding, the inactive indicator colour and
 * the inactive indicator drawable at the left. The light typeface is skipped in the layout editor
 * preview.
 */
package com.gallerex.messenger.chat.views.status;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.model.Const.UI.Fonts;

public class GroupInactiveStatus extends TextView {
    
	public GroupInactiveStatus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTextSize(20);
		setPadding(10, 10, 10, 10);
		setCompoundDrawablePadding(10);
		if (!isInEditMode())
			setTypeface(Fonts.lightFont);
		setTextColor(getResources().getColor(R.color.inactive_indicator_color));
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_inactive_indicator, 0, 0, 0);

    }
}
