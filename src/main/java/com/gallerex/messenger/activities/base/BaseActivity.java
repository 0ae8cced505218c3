package com.gallerex.messenger.activities.base;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's toolbar screens. Up/Home that a screen does not handle itself goes back.
 */
public class BaseActivity extends AppCompatActivity
{
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
