package com.gallerex.messenger.friends.contacts;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreadListAdapterTest
{
    private static ThreadDescriptor chat(String address, String title, String phone, int unread, long modified)
    {
        ThreadDescriptor thread = new ThreadDescriptor(address);
        thread.setChatTitle(title);
        thread.setUnNormalizedPhone(phone);
        thread.setUnreadMessageCount(unread);
        thread.setLastModifiedDate(modified);
        return thread;
    }

    private static ThreadDescriptor group(String title, String member, long modified)
    {
        ThreadDescriptor thread = chat("group_7", title, null, 0, modified);
        thread.setGroupId(7);
        UserDescriptor user = new UserDescriptor();
        user.displayName = member;
        thread.setGroupMembers(new ArrayList<>(Arrays.asList(user)));
        return thread;
    }

    private final ThreadListAdapter adapter = new ThreadListAdapter(RuntimeEnvironment.getApplication());

    /** Title, unread badge ("" when hidden) and call button visibility of each row, in list order. */
    private List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, null);
            TextView unread = row.findViewById(R.id.unread_count);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|"
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "") + "|"
                    + (row.findViewById(R.id.btn_quick_action_call).getVisibility() == View.VISIBLE ? "call" : ""));
        }
        return rows;
    }

    @Test
    public void rowsAreNewestFirstWithACappedBadgeAndNoCallForTheSupportContactOrAGroup()
    {
        adapter.setThreads(Arrays.asList(chat("28", "Support", null, 0, 1000), chat("100", "Bob Smith", "+15550001111", 150, 3000),
                group("Team", "Carol Jones", 2000), chat("101", "Alice", "+15550002222", 7, 500)));
        assertEquals(Arrays.asList("Bob Smith|99+|call", "Team||", "Support||", "Alice|7|call"), rows());
    }

    @Test
    public void aRowReusedForAChatWithoutAPhotoDropsThePreviousPhoto() throws Exception
    {
        ThreadDescriptor bob = chat("100", "Bob Smith", "+15550001111", 0, 3000);
        bob.setCoverPhotoUri("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.drawable.invi_watermark);
        adapter.setThreads(Arrays.asList(bob, chat("101", "Alice", "+15550002222", 0, 1000)));
        View row = adapter.getView(1, null, null);
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 720, 200);
        ImageView photo = row.findViewById(R.id.user_cover_photo);
        adapter.getView(0, row, null);
        Drawable placeholder = photo.getDrawable();
        assertTrue(Fixtures.await(() -> photo.getDrawable() != placeholder));

        adapter.getView(1, row, null);
        assertEquals(R.drawable.invi_cover_photo_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    private List<String> search(String text) throws InterruptedException
    {
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        for (int i = 0; i < 300 && !done[0]; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            titles.add(((ThreadDescriptor) adapter.getItem(i)).getTitleOrGroupName());
        }
        return titles;
    }

    @Test
    public void searchMatchesWordStartsGroupMembersAndPhoneDigits() throws Exception
    {
        adapter.setThreads(Arrays.asList(chat("100", "Bob Smith", "+15550001111", 0, 3000), group("Team", "Carol Jones", 2000),
                chat("101", "Alice", "+15550002222", 0, 1000)));
        assertEquals(Arrays.asList("Bob Smith"), search("smi"));
        assertEquals(Arrays.asList(), search("mith"));
        assertEquals(Arrays.asList("Team"), search("carol"));
        assertEquals(Arrays.asList("Alice"), search("(555) 000-2222"));
        assertEquals(Arrays.asList("Bob Smith", "Team", "Alice"), search(""));
    }

    @Test
    public void aDraftSetAfterTheRowWasShownTakesTheSnippetsPlace()
    {
        ThreadDescriptor bob = chat("100", "Bob Smith", "+15550001111", 0, 3000);
        bob.setLastMessageSnippet("see you");
        adapter.setThreads(Arrays.asList(bob));
        assertEquals("see you", snippet());
        bob.setDraft("on my way");
        assertTrue(snippet().endsWith("on my way"));
        bob.setDraft(null);
        assertEquals("see you", snippet());
    }

    private String snippet()
    {
        return ((TextView) adapter.getView(0, null, null).findViewById(R.id.snippet)).getText().toString();
    }
}
