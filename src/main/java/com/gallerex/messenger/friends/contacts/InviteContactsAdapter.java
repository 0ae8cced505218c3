/*
 * Backs a sticky-header contact list in which each row shows a contact's photo, name and number,
 * and the current filter query is highlighted in the name. Headers group rows by the upper-cased
 * first letter of the name. Rows are read from the contacts list by position. A click on a row
 * only forwards its position to selectionListener, while selectedContacts decides which rows are
 * drawn selected and is trimmed by removeContact. The filter is created lazily on the first
 * getFilter call, which getView also makes, and its constraint field drives the highlight.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.transformations.ChatPhotoTransformation;
import com.gallerex.messenger.utils.contacts.model.ContactEntry;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public final class InviteContactsAdapter extends BaseAdapter implements Filterable, StickyListHeadersAdapter {

    private final LayoutInflater inflater;
    private final int accentColor;
    /**
     * Every row comes from this list: count, items, ids and header letters are all read from it by
     * position.
     */
    List<ContactEntry> contacts = null;
    /**
     * The first getFilter call points this at the contacts list object itself.
     */
    List<ContactEntry> filteredContacts;
    /**
     * Selection is kept per ContactEntry rather than per position, so lookups depend on
     * ContactEntry's equals and hashCode.
     */
    final HashSet<ContactEntry> selectedContacts;
    /**
     * May be null; notifyItemClick skips the call when it is unset.
     */
    ItemCallback selectionListener;

    private InviteContactsFilter filter;

    public InviteContactsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        contacts = new ArrayList<>();
        filteredContacts = new ArrayList<>();
        selectedContacts = new HashSet<>();
        // Resolved once here and reused for every highlight span.
        accentColor = context.getResources().getColor(R.color.accent);
    }

    @Override
    public final int getCount() {
        return contacts.size();
    }

    @Override
    public final Object getItem(int position) {
        return getContact(position);
    }

    public final ContactEntry getContact(int position) {
        return contacts.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Row ids are the contacts' own ids, not their positions.
        return contacts.get(position).id;
    }

    @Override
    public final View getView(int position, View rowView, ViewGroup parent) {
        InviteContactViewHolder holder;
        // A new row is inflated and its child views are looked up once, then kept in the tag so
        // that recycled rows skip findViewById.
        if (rowView == null) {
            holder = new InviteContactViewHolder();
            rowView = inflater.inflate(R.layout.contact_item, parent, false);
            holder.container = (ViewGroup) rowView.findViewById(R.id.container);
            holder.photo = (ImageView) rowView.findViewById(R.id.contact_chat_photo);
            holder.nameText = (TextView) rowView.findViewById(R.id.contact_name);
            holder.numberText = (TextView) rowView.findViewById(R.id.contact_number);
            holder.selectionButton = rowView.findViewById(R.id.contact_selection_button);
            rowView.setTag(holder);
        } else {
            holder = (InviteContactViewHolder) rowView.getTag();
        }

        // Set on every bind, not only on inflate, because a recycled row still carries a listener
        // for the position it showed before.
        holder.container.setOnClickListener(v -> notifyItemClick(position));

        ContactEntry contact = getContact(position);
        // Recomputed on every bind so that a recycled row does not keep another contact's selected
        // state.
        rowView.setSelected(selectedContacts.contains(contact));

        // Loaded with the application context; the placeholder shows until the photo arrives, and
        // noFade swaps it in without animation.
        Picasso.with(InviApplication.getInstance())
                .load(contact.photoUri)
                .transform(new ChatPhotoTransformation())
                .resizeDimen(R.dimen.chat_photo_height, R.dimen.chat_photo_height)
                .centerCrop()
                .noFade()
                .placeholder(R.drawable.ic_default_dark_chat_photo)
                .into(holder.photo, null);

        // 1. find if contact has query string, then mark it
        String name = contact.displayName;
        // Calling getFilter here creates the filter on the first bind, which also sets
        // filteredContacts to contacts.
        CharSequence constraint = ((InviteContactsFilter) getFilter()).constraint;
        if (StringUtils.isNotBlank(constraint)) {
            // The match ignores case and uses only the first occurrence. For example, name "Anna
            // Bell" with query "bel" gives start = 5 and end = 8, so "Bel" is highlighted.
            int start = name.toLowerCase().indexOf(String.valueOf(constraint).toLowerCase());
            int end = start + constraint.length();
            // indexOf returns -1 when the query is absent. end can only be negative in that same
            // case, since the length is never negative.
            if (start < 0 || end < 0) {
                holder.nameText.setText(name);
            } else {
                Spannable highlighted = new SpannableStringBuilder(name);
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(accentColor);
                // Both spans cover exactly the matched characters, from start up to but not
                // including end.
                highlighted.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                highlighted.setSpan(colorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                holder.nameText.setText(highlighted);
            }
        } else {
            holder.nameText.setText(name);
        }

        holder.numberText.setText(contact.phoneNumber);
        return rowView;
    }

    @Override
    public final Filter getFilter() {
        // Lazy creation; only this first call repoints filteredContacts.
        if (filter == null) {
            filter = new InviteContactsFilter(this);
            filteredContacts = contacts;
        }
        return filter;
    }

    @Override
    public final View getHeaderView(int position, View convertView, ViewGroup parent) {
        InviteHeaderViewHolder holder;
        if (convertView == null) {
            holder = new InviteHeaderViewHolder();
            convertView = inflater.inflate(R.layout.contacts_list_header_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.group_header_item_text);
            convertView.setTag(holder);
        } else {
            holder = (InviteHeaderViewHolder) convertView.getTag();
        }
        // The header letter comes from getSectionLetter, which is the same value getHeaderId uses.
        CharSequence headerChar = getSectionLetter(position).toString();
        holder.title.setText(headerChar);
        return convertView;
    }

    /**
     * For example, "anna" gives 'A', "7eleven" gives '#' because the digit counts as numeric, and
     * a null or whitespace-only name gives ' '.
     */
    private Character getSectionLetter(int position) {
        Character headerChar;
        if (StringUtils.isBlank(getContact(position).displayName)) {
            headerChar = ' ';
        } else {
            headerChar = Character.toUpperCase(getContact(position).displayName.charAt(0));
            if (StringUtils.isNumeric(headerChar.toString())) {
                headerChar = '#';
            }
        }
        return headerChar;
    }

    @Override
    public final long getHeaderId(int position) {
        // The char widens to a long, so 'A' becomes 65 and '#' becomes 35, and rows that share a
        // letter get the same header id.
        return getSectionLetter(position);
    }

    public final List<ContactEntry> getSelectedContacts() {
        // Returns a new list in the set's unspecified iteration order, so the order is not tied to
        // list positions and changing the list leaves the selection alone.
        return new ArrayList<>(selectedContacts);
    }

    /**
     * Takes the contact at this position out of the shown list and out of the selection.
     */
    public final void removeContact(int position) {
        // remove(int) returns the removed entry so it can be dropped from the selection too; a
        // position out of range throws IndexOutOfBoundsException before anything changes.
        ContactEntry contact = contacts.remove(position);
        selectedContacts.remove(contact);
        notifyDataSetChanged();
    }

    /**
     * Passes only the position, so the listener must resolve it against the current contacts list.
     */
    private void notifyItemClick(int position) {
        if (selectionListener != null) {
            selectionListener.onItemSelected(position);
        }
    }
}
