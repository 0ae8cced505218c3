/*
 * Date separator row. It inflates the time_view layout into itself, and on bind it formats the
 * descriptor's time with the formatter shared from TimeItemViewFactory. It never reports itself as
 * highlighted or enabled.
 */
package com.gallerex.messenger.chat.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.previews.AbsChatItemView;
import com.gallerex.messenger.model.descriptors.TimeDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.view.widgets.catalog.CatalogItem;

public final class TimeItemView extends AbsChatItemView {

    @Override
    public boolean isHighlighted() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    private final TextView textView;

    public TimeItemView(Context context) {
        super(context);

        // Passing this as the root attaches the layout's children to this view, which lets
        // findViewById below find the text.
        LayoutInflater.from(context).inflate(R.layout.time_view, this);

        textView = (TextView) findViewById(R.id.text);
    }

    @Override
    public void bind(CatalogItem target, int position, UserDescriptor user) {

        // Throws ClassCastException when the target is not a TimeDescriptor.
        final TimeDescriptor timeDescriptor = (TimeDescriptor)target;

        super.bind(timeDescriptor, position, user);

        // The time is boxed to Long because DateFormat.format(Object) treats a Number as epoch
        // milliseconds.
        textView.setText(TimeItemViewFactory.dateFormat.format(Long.valueOf(timeDescriptor.getTime())));
    }
}
