/*
 * Hosts the chat-creation screen, whose CreateChatFragment is declared in the layout and fetched
 * once in onCreate. The activity forwards configuration changes, activity results and both
 * group-dialog callbacks to that fragment. The fragment does the chat creation itself. Because
 * every forward reads the fragment field, the field must be set in onCreate before any of these
 * callbacks arrive. The Up button ends the screen with RESULT_CANCELED.
 */
package com.gallerex.messenger.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.friends.contacts.CreateChatFragment;
import com.gallerex.messenger.friends.contacts.CreateGroupDialogFragment;
import com.gallerex.messenger.friends.contacts.CreateGroupDialogListener;

public class CreateChatActivity extends BaseActivity implements CreateGroupDialogListener
{
	private static final String TAG = CreateChatActivity.class.getName();
    private CreateChatFragment fragment;

    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_chat_layout);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        // The fragment comes from the inflated layout rather than a transaction, so it exists as
        // soon as setContentView returns; every later forward depends on this reference.
        fragment = (CreateChatFragment)getSupportFragmentManager().findFragmentById(R.id.create_group_fragment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res. Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        // The fragment is told about the new configuration before the activity's own handling
        // runs.
        fragment.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.create_chat_menu, menu);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    public final void onCreateGroup(CreateGroupDialogFragment dialog)
	{
		// Reads the name and photo file straight from the dialog's public fields. A missing photo
		// file leaves the URI null rather than failing.
		String groupName = dialog.groupNameInput.getText().toString();
		Uri coverPhotoUri = null;
		if (dialog.coverPhotoFile != null)
		{
			coverPhotoUri = Uri.fromFile(dialog.coverPhotoFile);
		}
		fragment.createGroupChat(groupName, coverPhotoUri);
	}

	@Override
	public final void onCancelCreateGroup()
    {
		// A cancelled dialog still reaches createGroupChat, with both the name and the cover photo
		// null.
		fragment.createGroupChat((String)null, (Uri)null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results go only to the fragment; super.onActivityResult is not called here.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
