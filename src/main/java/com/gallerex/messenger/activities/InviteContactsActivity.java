package com.gallerex.messenger.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.friends.contacts.InviteContactsFragment;

/**
 * Hosts InviteContactsFragment, which invites device contacts to the app by SMS. The menu gives
 * the fragment its search field.
 */
public class InviteContactsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (savedInstanceState == null)
        {
            InviteContactsFragment fragment = new InviteContactsFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, fragment, InviteContactsFragment.class.getName()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.create_chat_menu, menu);
        return true;
    }
}
