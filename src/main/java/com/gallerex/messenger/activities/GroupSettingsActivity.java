/*
 * Edits an existing group: its id, members, title and thread come in through the intent extras.
 * The member list is shown with the current user as its first row. Tapping the cover photo opens
 * SetCoverPhotoActivity with request code 3. Its result is previewed locally and uploaded. Tapping
 * the add button opens AddMembersToGroupActivity with request code 2. Each added member is queued
 * as a MemberChangeTask, and so is each removal confirmed from the list. The membersAdapter
 * recipients list is the shared state: every change edits it at once, without waiting for the
 * queued tasks, then refreshes the list and the button label. Only the done button returns
 * RESULT_OK; it also queues a rename when the title changed.
 */
package com.gallerex.messenger.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.squareup.picasso.Picasso;
import com.gallerex.messenger.InviApplication;
import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.base.BaseActivity;
import com.gallerex.messenger.chat.model.Recipient;
import com.gallerex.messenger.comm.UpdateGroupRequest;
import com.gallerex.messenger.friends.contacts.RecipientAdapter;
import com.gallerex.messenger.imaging.RoundedCornersTransformation;
import com.gallerex.messenger.model.IntentConsts;
import com.gallerex.messenger.model.Settings;
import com.gallerex.messenger.model.descriptors.MessageDescriptor;
import com.gallerex.messenger.model.descriptors.ThreadDescriptor;
import com.gallerex.messenger.model.descriptors.UserDescriptor;
import com.gallerex.messenger.service.InviService;
import com.gallerex.messenger.utils.Analytics;
import com.gallerex.messenger.utils.FileUtils;
import com.gallerex.messenger.utils.media.MediaType;
import com.gallerex.messenger.utils.tasks.TaskQueue;
import com.gallerex.messenger.view.CoverPhotoTouchListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.parceler.Parcels;

import org.apache.commons.lang3.StringUtils;

public class GroupSettingsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView membersList;
	private Button addMembersButton;
    private Toolbar toolbar;
	private ImageView coverPhoto;
	private EditText nameField;
    private String groupTitle;
	/**
	 * Bundle.getInt yields 0 when the extra is absent, so a missing id silently becomes group 0.
	 */
	int groupId;
	/**
	 * Used both to show the current cover photo and to seed SetCoverPhotoActivity.
	 */
	private ThreadDescriptor thread;
    /**
     * Its recipients list backs the ListView. Positions from the list are turned into indexes in
     * it by subtracting the header count.
     */
    RecipientAdapter membersAdapter;
	private int cornerRadius;
	/**
	 * Set only from a cover-photo result. It is either a copy of a bundled asset or the picked
	 * file itself.
	 */
	private File coverPhotoFile;

    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_group_settings);

		membersList = (ListView) findViewById(R.id.members_list);
		cornerRadius = getResources().getDimensionPixelSize(R.dimen.corner_radius);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Collection<Recipient> members = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            groupId = extras.getInt(IntentConsts.extraGroupId);
            members = Parcels.unwrap(extras.getParcelable(IntentConsts.extraGroupMembers));
            groupTitle = extras.getString(".EXTRA_GROUP_TITLE");
            thread = Parcels.unwrap(extras.getParcelable(".EXTRA_GROUP_THREAD"));
        }

		coverPhoto = (ImageView) findViewById(R.id.cover_photo);
		nameField = (EditText) findViewById(R.id.et_name);	
		addMembersButton = (Button) findViewById(R.id.add_members_button);
		FrameLayout doneButton = (FrameLayout) findViewById(R.id.done_button);

        membersAdapter = new RecipientAdapter(this);
        membersList.setAdapter(membersAdapter);
        membersList.setOnItemClickListener(this);
        coverPhoto.setOnClickListener(this);
        coverPhoto.setOnTouchListener(new CoverPhotoTouchListener(coverPhoto));
		addMembersButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

        UserDescriptor user = new UserDescriptor();
        user.displayName = getString(R.string.me);
        user.username = Settings.userId.get();
        user.setChannelType(MessageDescriptor.ChannelType.INVI);
        // The self row is added directly, ahead of addRecipients, so it always sits first among
        // the recipients. onItemClick then refuses to remove a row whose userId matches
        // Settings.userId.
        membersAdapter.recipients.add(new Recipient(user));
        membersAdapter.addRecipients(members);
		membersAdapter.notifyDataSetChanged();
		// Called after every change to the recipients, so the label's count matches
		// membersAdapter.getCount().
		updateMembersButton();
		
		if (StringUtils.isNotBlank(groupTitle))
		{
			nameField.setText(groupTitle);
		}
		
		// Only remote covers are loaded here; startsWith "http" admits both http and https
		// addresses.
		if (StringUtils.isNotBlank(thread.getCoverPhotoUri()) && StringUtils.startsWith(thread.getCoverPhotoUri(), "http"))
		{
			Picasso.with(this).load(thread.getCoverPhotoUri()).transform(new RoundedCornersTransformation(cornerRadius)).fit().centerCrop().into(coverPhoto, null);
		}
		Analytics.logEvent("60_ChatSettingsOpened", "type", "group");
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
			Analytics.logEvent("61_ChatSettingsClosed");
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 3 comes from the cover-photo tap and code 2 from the add-members tap in onClick;
		// other codes and cancelled results skip both branches.
		if (requestCode == 3 && resultCode == RESULT_OK)
		{
			String imagePath = data.getStringExtra(IntentConsts.extraNewImageFile);
			if (imagePath.contains("file://"))
			{
				imagePath = imagePath.substring(7);
			}
			if (imagePath.contains("android_asset"))
			{
				// Reading a file from assets
				AssetManager assetManager = getAssets();
				try
				{
					// Drops the first 15 characters, leaving a path relative to the asset root.
					// Continuing the example, "/android_asset/covers/a.jpg" opens "covers/a.jpg".
					// The asset is copied to a new image file so the upload gets a real file.
					InputStream in = assetManager.open(imagePath.substring(15));
					coverPhotoFile = FileUtils.createFile(MediaType.IMAGE);
					FileUtils.copyToFile(in, coverPhotoFile);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// If the asset cannot be opened or copied, the stripped path is used as a
					// plain file instead.
					coverPhotoFile = new File(imagePath);
				}
			}
			else
			{
				coverPhotoFile = new File(imagePath);
			}
			// The upload target is built from groupId, so a missing id extra uploads to group 0.
			String coverPhotoUri = String.format("https://groups-api.example/v3/groups/%s/coverPhoto", Integer.toString(groupId));			
			String absolutePath = coverPhotoFile.getAbsolutePath();
			if (StringUtils.isNotBlank(absolutePath))
			{
				Picasso.with(this).load(String.format("file://%s", absolutePath)).transform(new RoundedCornersTransformation(cornerRadius)).fit().centerCrop().into(coverPhoto, null);
			}
            InviService.startPhotoUpload(InviApplication.getContext(), coverPhotoUri, "https://groups-api.example", coverPhotoFile, true, true);
		}
		else if (requestCode == 2 && resultCode == RESULT_OK)
		{
			Collection<Recipient> newGroupMembers = Parcels.unwrap(data.getParcelableExtra(IntentConsts.extraNewGroupMembers));
			// One add task is queued per new member; the true flag marks an add, while
			// removeMember passes false.
			for (Recipient recipient : newGroupMembers) {
                MemberChangeTask task = new MemberChangeTask(this, recipient, true);
                TaskQueue.getInstance().enqueue(task);
            }
			// The list is updated right away, before any queued task has run.
			membersAdapter.addRecipients(newGroupMembers);
			membersAdapter.notifyDataSetChanged();
			updateMembersButton();
			// Logs the member count as it stands after the additions.
			Analytics.logEvent("68_ChatSettingsChangedUsers", "numUsers", membersAdapter.getCount());
		}
        // super runs for every result, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back behaves like Up: it logs the close and returns RESULT_CANCELED, even if members or
		// the photo were already changed.
		Analytics.logEvent("61_ChatSettingsClosed");
		setResult(RESULT_CANCELED);
		finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.done_button:
			Analytics.logEvent("61_ChatSettingsClosed");
			String newTitle = nameField.getText().toString();
			// A rename is queued only when the text differs from the original title and is not
			// blank. Clearing the field or leaving it unchanged keeps the old name.
			if (!StringUtils.equals(newTitle, groupTitle) && StringUtils.isNotBlank(newTitle))
			{
				Analytics.logEvent("66_ChatSettingsChangedName");
				UpdateGroupRequest updateRequest = new UpdateGroupRequest(groupId, newTitle);
				TaskQueue.getInstance().enqueue(updateRequest);
			}
			// The activity finishes right after enqueueing; the rename runs from the task queue
			// afterwards.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.cover_photo:
			Analytics.logEvent("67_ChatSettingsChangedPhoto");
			Intent intent = new Intent(this, SetCoverPhotoActivity.class);
			intent.putExtra(".EXTRA_THREAD", Parcels.wrap(thread));
			startActivityForResult(intent, 3);
			break;
		case R.id.add_members_button:
			Intent addChatMembersIntent = new Intent(this, AddMembersToGroupActivity.class);
			addChatMembersIntent.putExtra(IntentConsts.extraGroupId, groupId);
			// The wrapped list includes the self row, so the add screen receives every current
			// member.
			addChatMembersIntent.putExtra(IntentConsts.extraGroupMembers, Parcels.wrap(membersAdapter.recipients));
			startActivityForResult(addChatMembersIntent, 2);
			break;
		}
	}
	
	final void updateMembersButton()
    {
		addMembersButton.setText(getString(R.string.change_group_members, membersAdapter.getCount()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // The list's header rows come before the recipients. removeMember uses the same offset,
        // so the two must change together.
        final Recipient recipient = membersAdapter.getRecipient(position - membersList.getHeaderViewsCount());
        // Don't allow removal of self
        if (recipient.userId.equalsIgnoreCase(Settings.userId.get()))
        {
            return;
        }
        DialogInterface.OnClickListener removeMemberListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The raw list position is captured for the dialog callback; removeMember converts
                // it to an adapter index itself.
                removeMember(recipient, position);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.remove_member));
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setMessage(getString(R.string.remove_member_message));
        builder.setPositiveButton(R.string.remove, removeMemberListener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Queues the removal, then drops the row straight away. It must use the same header offset as
     * onItemClick.
     */
    private void removeMember(Recipient recipient, int position)
    {
        MemberChangeTask task = new MemberChangeTask(this, recipient, false);
        TaskQueue.getInstance().enqueue(task);
        // Removes by index, so the index must still point at the same recipient the dialog was
        // opened for.
        membersAdapter.recipients.remove(position - membersList.getHeaderViewsCount());
        membersAdapter.notifyDataSetChanged();
        updateMembersButton();
        Analytics.logEvent("68_ChatSettingsChangedUsers", "numUsers", membersAdapter.getCount());
    }
}
