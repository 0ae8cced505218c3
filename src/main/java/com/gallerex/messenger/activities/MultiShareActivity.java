package com.gallerex.messenger.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.friends.contacts.MultiShareFragment;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;

/**
 * Hosts MultiShareFragment, which forwards one message (extra "EXTRA_MESSAGE") to the chats and
 * contacts picked. The menu gives the fragment its search field.
 */
public class MultiShareActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null)
        {
            MessageDescriptor message = getIntent().getParcelableExtra("EXTRA_MESSAGE");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, MultiShareFragment.newInstance(message), MultiShareFragment.class.getName()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.create_chat_menu, menu);
        return true;
    }
}
