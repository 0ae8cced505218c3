/*
 * Backs a sticky-header list of recipients to pick from, laid out as an optional typed-phone row,
 * an optional active-thread row, the recent threads and then the users. getItem, getItemId,
 * getHeaderTitle and toggleSelection all walk that same order by taking the optional rows off the
 * position. Selection of the two special rows is kept in boolean flags and selection of the rest
 * in hash sets; getSelectedRecipients and getSelectedCount read both. Each row's click goes
 * through ItemClickListener to the listener field, and getView highlights the text of the lazily
 * created ContactsFilter.
 */
package com.gallerex.messenger.friends.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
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

import com.gallerex.messenger.R;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.imaging.RoundedWatermarkTransform;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.utils.contacts.ContactPhotoHelper;
import com.squareup.picasso.Picasso;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ContactsAdapter extends BaseAdapter implements Filterable, StickyListHeadersAdapter {

    private final LayoutInflater inflater;
    private final Context context;

    // main models
    ArrayList<UserDescriptor> users;
    /**
     * Selected users and threads are matched by their equals and hashCode, while the two special
     * rows are matched by identity in getView.
     */
    final HashSet<UserDescriptor> selectedUsers;

    ArrayList<ThreadDescriptor> threads;
    final HashSet<ThreadDescriptor> selectedThreads;

    // special models
    UserDescriptor phoneContact;
    /**
     * Decides on its own whether the active-thread row exists, apart from whether activeThread is
     * null.
     */
    boolean hasActiveThread;
    @Nullable
    ThreadDescriptor activeThread;

    /**
     * Null until getFilter is first called; getSelectedRecipients then falls back to the full
     * lists.
     */
    ArrayList<UserDescriptor> filteredUsers;
    ArrayList<ThreadDescriptor> filteredThreads;

    private boolean activeThreadSelected;
    private boolean phoneContactSelected;

    private ContactsFilter filter;

    /**
     * Read at click time by ItemClickListener, so it may be set or cleared after rows are bound.
     * While it is null, clicks do nothing.
     */
    ItemCallback listener;
    private final Bitmap watermark;

    public ContactsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        users = new ArrayList<>();
        selectedUsers = new HashSet<>();
        threads = new ArrayList<>();
        selectedThreads = new HashSet<>();
        phoneContact = null;
        activeThreadSelected = false;
        hasActiveThread = false;
        phoneContactSelected = false;
        // accentColor is declared further down and colors the filter-match highlight in getView.
        accentColor = context.getResources().getColor(R.color.accent);
        watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.invi_watermark);
    }

    @Override
    public final int getCount() {
        // Example: with a typed phone, an active thread, 2 threads and 3 users, the count is 1 + 1
        // + 2 + 3 = 7.
        return threads.size() + users.size() + (hasActiveThread ? 1 : 0) + (phoneContact == null ? 0 : 1);
    }

    @Override
    public final Object getItem(int i) {
        if (phoneContact != null) {
            if (i == 0) {
                return phoneContact;
            }
            i--;
        }

        if (hasActiveThread) {
            if (i == 0) {
                return activeThread;
            }
            i--;
        }

        // In the count example, position 4 becomes 2 after both special rows. That is not below 2
        // threads, so users.get(0) is returned.
        if (i < threads.size()) {
            return threads.get(i);
        } else {
            return users.get(i - threads.size());
        }
    }

    /**
     * Walks the same row order as getItem, so each id belongs to the item at that position.
     */
    @Override
    public final long getItemId(int i) {
        if (phoneContact != null) {
            if (i == 0) {
                return phoneContact.getId();
            }
            i--;
        }

        if (hasActiveThread) {
            if (i == 0) {
                return activeThread.getId();
            }
            i--;
        }

        if (i < threads.size()) {
            return threads.get(i).getId();
        } else {
            return users.get(i - threads.size()).getId();
        }
    }

    /**
     * A non-null phone is matched to a stored user by its normalized form. If none is found, a new
     * SMS-channel user is built with the raw phone as its name and no username, which getView
     * shows without the INVI watermark.
     */
    public final void setPhoneContact(@Nullable String phone) {
        if (phone == null) {
            phoneContact = null;
        } else {
            phoneContact = InviDatabaseHelper.getInstance().getUserByNormalizedPhone(ContactPhotoHelper.normalizePhoneNumber(phone));
            if (phoneContact == null) {
                phoneContact = new UserDescriptor();
                phoneContact.username = null;
                phoneContact.phone = phone;
                phoneContact.displayName = phone;
                phoneContact.setChannelType(MessageDescriptor.ChannelType.SMS);
            }
        }
        // Clearing the phone row also drops its selection flag, so getSelectedRecipients and
        // getSelectedCount no longer include it.
        if (phoneContact == null) {
            phoneContactSelected = false;
        }
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ContactViewHolder holder;
        if (view == null) {
            holder = new ContactViewHolder();
            view = inflater.inflate(R.layout.contact_item, parent, false);
            holder.container = (ViewGroup)view.findViewById(R.id.container);
            holder.photoView = (ImageView)view.findViewById(R.id.contact_chat_photo);
            holder.nameView = (TextView)view.findViewById(R.id.contact_name);
            holder.numberView = (TextView)view.findViewById(R.id.contact_number);
            holder.selectionButton = view.findViewById(R.id.contact_selection_button);
            view.setTag(holder);
        } else {
            holder = (ContactViewHolder)view.getTag();
        }

        // Rebound on every call because a recycled row may now stand at a different position.
        holder.container.setOnClickListener(ItemClickListener.create(this, position));

        Object item = getItem(position);
        String name;
        String phone;
        boolean invi;
        String photo;
        CharSequence nameText;
        if (item instanceof UserDescriptor) {
            UserDescriptor user = (UserDescriptor)item;
            name = user.getDisplayName();
            invi = user.username != null;
            photo = user.getChatPhotoUri();
            phone = user.phone;
            // The typed-phone row counts as selected only through its flag, and only while it is
            // the same object as phoneContact.
            view.setSelected((phoneContactSelected && phoneContact == user) || selectedUsers.contains(user));
        } else {
            ThreadDescriptor thread = (ThreadDescriptor)item;
            name = thread.getTitleOrGroupName();
            invi = thread.getChannelType() == MessageDescriptor.ChannelType.INVI;
            photo = thread.getChatPhotoUri();
            // Group threads show their member list on the second line; other threads show their
            // un-normalized phone.
            phone = thread.isGroup() ? thread.getGroupMembersAsString() : thread.getUnNormalizedPhone();
            view.setSelected((activeThreadSelected && activeThread == thread) || selectedThreads.contains(thread));
        }

        // Only INVI users or threads get the watermark overlay and the INVI placeholder.
        Picasso.with(context).load(photo).transform(new RoundedWatermarkTransform(invi ? watermark : null)).fit().centerCrop().placeholder(invi ? R.drawable.ic_default_invi_chat_photo : R.drawable.ic_default_dark_chat_photo).into(holder.photoView, null);
        // The second line is dropped when it would repeat the name, as for a contact whose name is
        // its number.
        if (name.equals(phone)) {
            phone = null;
        }
        // getFilter creates the filter on first use, which also points the filtered lists at the
        // full ones.
        CharSequence constraint = ((ContactsFilter)getFilter()).constraint;
        if (StringUtils.isNotBlank(constraint)) {
            // Matching ignores case. For the name "Anna Bell" and the constraint "bel", start is 5
            // and end is 8, so "Bel" is drawn bold in the accent color. Only the first match is
            // marked.
            int start = name.toLowerCase().indexOf(String.valueOf(constraint).toLowerCase());
            int end = start + constraint.length();
            // start is -1 when there is no match, which leaves the name plain.
            if (start >= 0 && end >= 0) {
                SpannableStringBuilder nameBuilder = new SpannableStringBuilder(name);
                StyleSpan nameStyleSpan = new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan nameColorSpan = new ForegroundColorSpan(accentColor);
                nameBuilder.setSpan(nameStyleSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                nameBuilder.setSpan(nameColorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                nameText = nameBuilder;
            } else {
                nameText = name;
            }
            holder.nameView.setText(nameText);
            // The phone gets the same first-match highlight. When the phone is empty its text is
            // left as it was, and the view is hidden below.
            if (StringUtils.isNotEmpty(phone)) {
                int phoneStart = phone.toLowerCase().indexOf(String.valueOf(constraint).toLowerCase());
                int phoneEnd = constraint.length() + phoneStart;
                if (phoneStart >= 0 && phoneEnd >= 0) {
                    SpannableStringBuilder phoneBuilder = new SpannableStringBuilder(phone);
                    StyleSpan phoneStyleSpan = new StyleSpan(Typeface.BOLD);
                    ForegroundColorSpan phoneColorSpan = new ForegroundColorSpan(accentColor);
                    phoneBuilder.setSpan(phoneStyleSpan, phoneStart, phoneEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    phoneBuilder.setSpan(phoneColorSpan, phoneStart, phoneEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.numberView.setText(phoneBuilder);
                } else {
                    holder.numberView.setText(phone);
                }
            }
        } else {
            nameText = name;
            holder.nameView.setText(nameText);
            holder.numberView.setText(phone);
        }
        // Visibility is set on every bind because recycled rows keep their last state.
        if (StringUtils.isEmpty(phone)) {
            holder.numberView.setVisibility(View.GONE);
        } else {
            holder.numberView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public final View getHeaderView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;
        if(view == null) {
            holder = new HeaderViewHolder();
            view = inflater.inflate(R.layout.contacts_list_header_item, parent, false);
            holder.titleView = (TextView) view.findViewById(R.id.group_header_item_text);
            holder.titleView.setTypeface(null, Typeface.BOLD);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder)view.getTag();
        }
        holder.titleView.setText(getHeaderTitle(position));
        return view;
    }

    @Override
    public final long getHeaderId(int position) {
        // Ids come from the title's hash, so neighbouring rows with the same title share one
        // sticky header.
        return getHeaderTitle(position).hashCode();
    }

    private String getHeaderTitle(int index) {
        String title;

        if (phoneContact != null) {
            if (index == 0) {
                return context.getString(R.string.phone_number_typed);
            }
            index--;
        }

        if (hasActiveThread) {
            if (index == 0) {
                return context.getString(R.string.active_chat);
            }
            index--;
        }
        
        // All threads share one recents header. Users are grouped by the upper-cased first letter
        // of their display name; a leading digit gives "#" and a blank name gives a single space.
        if (index < threads.size()) {
            title = context.getString(R.string.recents);
        } else {
            String displayName = users.get(index - threads.size()).displayName;
            
            if (StringUtils.isBlank(displayName)) {
                title = " ";
            } else {
                Character firstLetter = Character.toUpperCase(displayName.charAt(0));
                if (StringUtils.isNumeric(firstLetter.toString())) {
                    title = "#";
                } else {
                    title = firstLetter.toString();
                }
            }
        }
        
        return title;
    }

    public final boolean toggleSelection(int position) {
        // Position 0 is the typed-phone row if there is one, otherwise the active thread row;
        // with both, the active thread row is position 1. Those rows use their own flags, not the
        // sets.
        if (position == 0) {
            if (phoneContact != null) {
                phoneContactSelected = !phoneContactSelected;
                return true;
            }
            if (hasActiveThread) {
                activeThreadSelected = !activeThreadSelected;
                return true;
            }
        }
        if (position == 1 && phoneContact != null && hasActiveThread) {
            activeThreadSelected = !activeThreadSelected;
            return true;
        }

        boolean selectedState;
        Object object = getItem(position);
        if (object instanceof UserDescriptor) {
            UserDescriptor user = (UserDescriptor) object;
            if (selectedUsers.contains(user)) {
                selectedUsers.remove(user);
                selectedState = true;
            } else {
                // add runs only when the user is absent, so it returns true. With the removal
                // branch, every path through this method returns true, whether the row was turned
                // on or off.
                selectedState = selectedUsers.add(user);
            }
        } else {
            ThreadDescriptor thread = (ThreadDescriptor) object;
            if (selectedThreads.contains(thread)) {
                selectedThreads.remove(thread);
                selectedState = true;
            } else {
                selectedState = selectedThreads.add(thread);
            }
        }
        return selectedState;
    }

    public final Collection<Recipient> getSelectedRecipients() {
        Set<Recipient> recipients = new HashSet<>();
        // 1st we have phone contact and multiple-selection
        if (phoneContactSelected && phoneContact != null) {
            recipients.add(new Recipient(phoneContact));
        }

        if (activeThreadSelected && activeThread != null) {
            recipients.add(new Recipient(activeThread));
        }

        // Selected threads and users are taken only while they appear in the current filtered
        // list, or the full list before any filter exists. A selection hidden by the filter is
        // left out.
        if (selectedThreads.size() != 0) {
            List<ThreadDescriptor> filteredThreads = this.filteredThreads != null ? this.filteredThreads : threads;
            for (ThreadDescriptor thread : filteredThreads) {
                if (selectedThreads.contains(thread)) {
                    recipients.add(new Recipient(thread));
                }
            }
        }

        if (selectedUsers.size() != 0) {
            List<UserDescriptor> filteredUsers = this.filteredUsers != null ? this.filteredUsers : users;
            for (UserDescriptor user : filteredUsers) {
                if (selectedUsers.contains(user)) {
                    recipients.add(new Recipient(user));
                }
            }
        }
        return recipients;
    }

    public final int getSelectedCount() {
        // Counts distinct addresses over every selection and ignores the filter. A thread and a
        // user with the same address count once, and hidden selections still count, so this can
        // exceed the size of getSelectedRecipients.
        Set<String> addresses = new HashSet<>();

        // 1st we have phone contact and multiple-selection
        if (phoneContactSelected && phoneContact != null) {
            addresses.add(phoneContact.getAddress());
        }

        if (activeThreadSelected && activeThread != null) {
            addresses.add(activeThread.getAddress());
        }

        for (ThreadDescriptor thread : selectedThreads) {
            addresses.add(thread.getAddress());
        }

        for (UserDescriptor user : selectedUsers) {
            addresses.add(user.getAddress());
        }
        return addresses.size();
    }

    private int accentColor;

    @Override
    public final Filter getFilter() {
        // Created once; later calls return the same filter and keep its constraint.
        if (filter == null) {
            filteredUsers = users;
            filteredThreads = threads;
            filter = new ContactsFilter(this);
        }
        return filter;
    }
}
