package com.gallerex.messenger.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.chat.ChatActivity;
import com.gallerex.messenger.chat.ChatInputState;
import com.gallerex.messenger.chat.UIEvents;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.comm.CreateGroupRequest;
import com.gallerex.messenger.control.network.ConnectivityBannerReceiver;
import com.gallerex.messenger.db.DBIntentService;
import com.gallerex.messenger.db.InviDatabaseHelper;
import com.gallerex.messenger.friends.contacts.ThreadListAdapter;
import com.gallerex.messenger.friends.contacts.ThreadsLoader;
import com.gallerex.messenger.menu.MenuAdapter;
import com.gallerex.messenger.menu.MenuItemType;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.MessageDescriptor.ChannelType;
import com.gallerex.messenger.model.descriptors.MessageFactory;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.ui.menu.entries.BannerEntry;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.ui.menu.entries.MenuItemEntry;
import com.gallerex.messenger.utils.Logger;
import com.gallerex.messenger.utils.avatar.AvatarUtils;
import com.gallerex.messenger.utils.avatar.DefaultPhotoProvider;
import com.gallerex.messenger.utils.groups.GroupUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import org.apache.commons.lang3.StringUtils;

/**
 * The main screen of a registered user: the inbox (the list of chats, with search and the rows'
 * quick actions) in a panel over the chat on screen, and the side menu. It is also where the
 * intents of IntentUtils land: extra "thread" (Parcels ThreadDescriptor) or "user"
 * (UserDescriptor) opens that chat, "empty" only shows the inbox.
 */
public class MainNavigationActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Object>, AdapterView.OnItemClickListener
{
    private static final String TAG = MainNavigationActivity.class.getSimpleName();
    private static final int THREADS_LOADER = 1;

    /** True while a main screen exists; the splash then goes straight to it. */
    public static boolean isRunning = false;

    private static MainNavigationActivity instance;

    /** The inbox panel's state; it outlives the activity. */
    public static final PanelState panelState = new PanelState();

    public final ChatMessageSender messageSender = new ChatMessageSender(this);

    /** The chat input of the chat on screen; taken whenever the chat fragment resumes. */
    public ChatInputState chatInput;

    public ThreadContainer threadContainer;

    public ThreadList threadList;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView menuList;
    private MenuAdapter menuAdapter;
    private EditText searchField;

    /**
     * The inbox panel: open shows the inbox; closeRequested is a close of the panel waiting for a
     * chat just opened, which opening the panel by hand cancels.
     */
    public static final class PanelState
    {
        public boolean open = true;
        public boolean closeRequested = false;
    }

    public static MainNavigationActivity getInstance()
    {
        return instance;
    }

    /** Reloads the inbox when the chats change. */
    private final BroadcastReceiver inboxReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Loader<Object> loader = getSupportLoaderManager().getLoader(THREADS_LOADER);
            if (loader != null)
            {
                loader.onContentChanged();
            }
        }
    };

    private BroadcastReceiver bannerReceiver;

    /** The inbox rows' quick actions (and the notification popup's call button). */
    private final BroadcastReceiver chatSettingsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ThreadDescriptor thread = Parcels.unwrap(intent.getParcelableExtra(".EXTRA_CHAT_SETTINGS_THREAD"));
            if (thread != null)
            {
                onChatSetting(thread, intent.getIntExtra(".EXTRA_CHAT_SETTING_OPTION", 0));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        instance = this;
        isRunning = true;
        setContentView(R.layout.activity_main_navigation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.menu_open, R.string.menu_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        menuList = (ListView) findViewById(R.id.menu_list);
        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(menuAdapter);
        fillMenu();

        threadContainer = (ThreadContainer) findViewById(R.id.thread_container);
        ListView listView = (ListView) findViewById(R.id.inbox_list);
        listView.setEmptyView(findViewById(R.id.inbox_empty));
        threadList = new ThreadList(listView, new ThreadListAdapter(this));
        listView.setOnItemClickListener(this);

        searchField = (EditText) findViewById(R.id.inbox_search);
        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                threadList.adapter.getFilter().filter(s.toString());
            }
        });

        if (savedInstanceState == null || panelState.open)
        {
            threadContainer.openPanel(false);
        }
        else
        {
            threadContainer.closePanel(false);
        }

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f)
            {
                if (f instanceof ChatActivity)
                {
                    chatInput = ChatInputState.getInstance();
                }
            }
        }, false);

        getSupportLoaderManager().initLoader(THREADS_LOADER, null, this);
        UIEvents.registerReceiver(inboxReceiver, 0);
        IntentFilter settingsFilter = new IntentFilter(".ACTION_CHAT_SETTINGS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(chatSettingsReceiver, settingsFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(chatSettingsReceiver, settingsFilter);
        }
        // The no-connection banner follows the network state NetworkStateReceiver announces.
        bannerReceiver = new ConnectivityBannerReceiver()
        {
            @Override
            public Activity getActivity()
            {
                return MainNavigationActivity.this;
            }
        };
        IntentFilter networkFilter = new IntentFilter(".NETWORK_STATE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(bannerReceiver, networkFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(bannerReceiver, networkFilter);
        }

        // the SMS history is brought in once the account is made
        if (getIntent().getBooleanExtra(IntentConsts.extraFromRegistration, false))
        {
            Settings.smsImportAllowed.set(true);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
        {
            return;
        }
        UserDescriptor user = extras.getParcelable("user");
        ThreadDescriptor thread = extras.getParcelable("thread") != null
                ? (ThreadDescriptor) Parcels.unwrap(extras.getParcelable("thread")) : null;
        if (user != null || thread != null)
        {
            openThread(thread, user);
        }
        else if (extras.containsKey("empty"))
        {
            threadContainer.openPanel(false);
        }
    }

    @Override
    protected void onDestroy()
    {
        UIEvents.unregisterReceiver(inboxReceiver);
        unregisterReceiver(chatSettingsReceiver);
        unregisterReceiver(bannerReceiver);
        if (instance == this)
        {
            instance = null;
            isRunning = false;
        }
        super.onDestroy();
    }

    /** The side menu: the default SMS app banner while the app is not the default, then the items. */
    private void fillMenu()
    {
        menuAdapter.clear();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this)))
        {
            menuAdapter.add(new BannerEntry(R.string.menu_default_sms_banner));
        }
        menuAdapter.add(new MenuItemEntry(MenuItemType.INVITE, R.string.menu_invite_friends, android.R.drawable.ic_menu_share));
        menuAdapter.add(new MenuItemEntry(MenuItemType.SETTINGS, R.string.menu_settings, android.R.drawable.ic_menu_preferences));
        menuAdapter.add(new MenuItemEntry(MenuItemType.CONTACT, R.string.menu_contact_us, android.R.drawable.ic_menu_send));
        menuAdapter.add(new MenuItemEntry(MenuItemType.RATE, R.string.menu_rate_us, android.R.drawable.btn_star_big_on));
        menuAdapter.add(new MenuItemEntry(MenuItemType.FAQ, R.string.menu_faq, android.R.drawable.ic_menu_help));
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_navigation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        if (item.getItemId() == R.id.action_new_chat)
        {
            startActivityForResult(new Intent(this, CreateChatActivity.class), 4);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(menuList))
        {
            drawerLayout.closeDrawer(menuList);
        }
        else if (!threadContainer.isPanelOpen())
        {
            panelState.closeRequested = false;
            threadContainer.openPanel(true);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ThreadDescriptor thread = (ThreadDescriptor) threadList.adapter.getItem(position);
        if (thread != null)
        {
            threadContainer.setThreadView(view);
            openThread(thread, null);
        }
    }

    /**
     * Opens the chat of a thread, or of a user (then the thread is found or made by the chat), in
     * place of the chat on screen, and slides the inbox panel away.
     */
    public void openThread(ThreadDescriptor thread, UserDescriptor user)
    {
        Bundle args = new Bundle();
        if (user != null)
        {
            args.putParcelable("user", user);
        }
        else if (thread != null)
        {
            args.putParcelable("thread", Parcels.wrap(thread));
        }
        else
        {
            return;
        }
        ChatActivity chat = new ChatActivity();
        chat.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chat_container, chat, ChatActivity.class.getName())
                .commitAllowingStateLoss();
        panelState.closeRequested = true;
        threadContainer.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (panelState.closeRequested)
                {
                    panelState.closeRequested = false;
                    threadContainer.closePanel(true);
                }
            }
        });
    }

    /** The chat fragment on screen, or null. */
    ChatActivity getChat()
    {
        return (ChatActivity) getSupportFragmentManager().findFragmentByTag(ChatActivity.class.getName());
    }

    /**
     * Sends a failed message again through the chat on screen, on the given channel, or on its
     * own channel when null.
     */
    public void resendMessage(MessageDescriptor message, ChannelType channel)
    {
        ChatActivity chat = getChat();
        if (chat != null)
        {
            ChatActivity.handleChannelAction(chat, message, channel);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case 9:
        case 10:
            // Back from the default SMS app request.
            fillMenu();
            break;
        case 4:
            if (resultCode == RESULT_OK && data != null && !data.getBooleanExtra(".EXTRA_IS_GROUP_CHAT", false))
            {
                Recipient recipient = Parcels.unwrap(data.getParcelableExtra(IntentConsts.extraRecipient));
                if (recipient != null)
                {
                    // A recipient picked from the chats opens that chat, one picked from the
                    // contacts the chat of that contact.
                    threadContainer.setThreadView(null);
                    openThread(recipient.fallbackDescriptor, recipient.descriptor);
                }
            }
            else if (resultCode == RESULT_OK && data != null)
            {
                Collection<Recipient> members = Parcels.unwrap(data.getParcelableExtra(IntentConsts.extraRecipients));
                createGroup(data.getStringExtra(".EXTRA_GROUP_TITLE"), members,
                        data.getParcelableExtra(IntentConsts.extraGroupOriginalPhotoUri));
            }
            break;
        }
    }

    /**
     * Creates the group picked on the create-chat screen on the server. Its chat is then stored
     * from the server's answer (as an invitee's is, see GroupInviteDriver), its cover photo
     * uploaded, and the chat opened.
     */
    private void createGroup(final String title, Collection<Recipient> recipients, final Uri coverPhoto)
    {
        final List<UserDescriptor> members = new ArrayList<UserDescriptor>();
        for (Recipient recipient : recipients)
        {
            UserDescriptor member = new UserDescriptor();
            member.username = recipient.userId;
            members.add(member);
        }
        new CreateGroupRequest(title, members)
        {
            @Override
            public void onSuccess(final String response, int code)
            {
                new AsyncTask<Void, Void, ThreadDescriptor>()
                {
                    @Override
                    protected ThreadDescriptor doInBackground(Void... params)
                    {
                        try
                        {
                            JSONObject group = new JSONObject(response);
                            String groupId = group.getString("groupId");
                            ThreadDescriptor thread = new ThreadDescriptor(MessageFactory.GROUP_PREFIX + groupId);
                            thread.setGroupId(Integer.valueOf(groupId));
                            thread.setGroupOwner(group.getInt("ownerId"));
                            thread.setChatTitle(group.isNull("name") ? null : group.getString("name"));
                            thread.setGroupMembers(GroupUtils.parseInvitedMembers(groupId, group.optJSONObject("invited")));
                            thread.setChannelType(ChannelType.INVI);
                            thread.setLastModifiedDate(System.currentTimeMillis());
                            thread.setCoverPhotoUri(coverPhoto != null ? AvatarUtils.getGroupCoverPhotoUri(groupId)
                                    : DefaultPhotoProvider.getInstance().getDefaultCoverPhotoUri());
                            thread.setId(InviDatabaseHelper.getInstance().saveOrUpdateThread(thread));
                            GroupUtils.storeMembers(groupId, thread.getGroupMembers());
                            return thread;
                        }
                        catch (JSONException e)
                        {
                            Logger.error(TAG, e);
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(ThreadDescriptor thread)
                    {
                        if (thread == null)
                        {
                            return;
                        }
                        if (coverPhoto != null)
                        {
                            InviService.startPhotoUpload(MainNavigationActivity.this, String.format("https://groups-api.example/v3/groups/%s/coverPhoto",
                                    thread.getGroupId()), "https://groups-api.example", new File(coverPhoto.getPath()), true, false);
                        }
                        UIEvents.sendMessageReceived();
                        threadContainer.setThreadView(null);
                        openThread(thread, null);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.execute();
    }

    /**
     * Options of ".ACTION_CHAT_SETTINGS": 1 call, 2 mute on/off, 3 delete, 4 group settings,
     * 5 SMS only on/off, 6 open the chat, 7 add to contacts.
     */
    private void onChatSetting(final ThreadDescriptor thread, int option)
    {
        switch (option)
        {
        case 1:
            String phone = StringUtils.isNotBlank(thread.getUnNormalizedPhone()) ? thread.getUnNormalizedPhone() : thread.getAddress();
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            break;
        case 2:
            thread.setIsMuted(!thread.isMuted());
            saveThread(thread);
            break;
        case 3:
            startService(new Intent(this, DBIntentService.class)
                    .setAction(IntentConsts.DB.deleteThreadAction)
                    .putExtra(IntentConsts.extraThreadId, thread.getId()));
            break;
        case 4:
            Intent settings = new Intent(this, GroupSettingsActivity.class);
            settings.putExtra(IntentConsts.extraGroupId, thread.getGroupId().intValue());
            settings.putExtra(IntentConsts.extraGroupMembers, Parcels.wrap(new ArrayList<Recipient>(thread.getRecipients())));
            settings.putExtra(".EXTRA_GROUP_TITLE", thread.getTitleOrGroupName());
            settings.putExtra(".EXTRA_GROUP_THREAD", Parcels.wrap(thread));
            startActivity(settings);
            break;
        case 5:
            thread.setForceSMS(!thread.isSmsMmsForced());
            saveThread(thread);
            break;
        case 6:
            openThread(thread, null);
            break;
        case 7:
            Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION);
            insert.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            insert.putExtra(ContactsContract.Intents.Insert.PHONE, StringUtils.isNotBlank(thread.getUnNormalizedPhone())
                    ? thread.getUnNormalizedPhone() : thread.getAddress());
            insert.putExtra(ContactsContract.Intents.Insert.NAME, thread.getTitleOrGroupName());
            startActivity(insert);
            break;
        }
    }

    private void saveThread(final ThreadDescriptor thread)
    {
        new AsyncTask<Void, Void, Long>()
        {
            @Override
            protected Long doInBackground(Void... params)
            {
                return InviDatabaseHelper.getInstance().updateThread(thread);
            }

            @Override
            protected void onPostExecute(Long result)
            {
                UIEvents.sendChatUpdate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args)
    {
        return new ThreadsLoader(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onLoadFinished(Loader<Object> loader, Object data)
    {
        threadList.adapter.setThreads(data != null ? (List<ThreadDescriptor>) data : new ArrayList<ThreadDescriptor>());
        if (searchField.length() > 0)
        {
            threadList.adapter.getFilter().filter(searchField.getText().toString());
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader)
    {
        threadList.adapter.setThreads(new ArrayList<ThreadDescriptor>());
    }
}
