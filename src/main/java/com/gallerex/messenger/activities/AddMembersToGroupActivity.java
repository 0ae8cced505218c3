package com.gallerex.messenger.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.groups.members.AddMembersFragment;
import com.gallerex.messenger.model.IntentConsts;

import java.util.Collection;

import org.parceler.Parcels;

/**
 * Hosts AddMembersFragment for one group. The launching intent must carry the group id and the
 * current members wrapped with Parcels, because the extras are read here without a null check.
 */
public class AddMembersToGroupActivity extends BaseActivity
{
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Bundle extras = getIntent().getExtras();
        int groupId = extras.getInt(IntentConsts.extraGroupId);
        Collection<Recipient> members = Parcels.unwrap(extras.getParcelable(IntentConsts.extraGroupMembers));
        AddMembersFragment membersFragment = AddMembersFragment.newInstance(groupId, members);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added with its class name as the tag, so it can be looked up again by
        // that name. A recreated activity gets it back from its saved state, so it is added once.
        if (savedInstanceState == null)
        {
            fragmentManager.beginTransaction().add(R.id.main_layout, membersFragment, membersFragment.getClass().getName()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_chat_menu, menu);
        return true;
    }
}
