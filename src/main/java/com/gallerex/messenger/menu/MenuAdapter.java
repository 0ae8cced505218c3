/*
 * Backs the main menu list, drawing a default-SMS banner or ordinary menu items and acting on
 * taps. getViewTypeCount and getItemViewType let the list recycle views per type, getView fills
 * banners and items from their entries, and onItemClick logs an analytics event and opens the
 * matching screen.
 */
package com.gallerex.messenger.menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.gallerex.messenger.R;
import com.gallerex.messenger.activities.InviteContactsActivity;
import com.gallerex.messenger.activities.SettingsActivity;
import com.gallerex.messenger.ui.menu.entries.BannerEntry;
import com.gallerex.messenger.ui.menu.entries.MenuEntry;
import com.gallerex.messenger.ui.menu.entries.MenuItemEntry;
import com.gallerex.messenger.ui.menu.views.BannerView;
import com.gallerex.messenger.ui.menu.views.MenuItemView;
import com.gallerex.messenger.utils.Analytics;
import com.uservoice.uservoicesdk.UserVoice;

/**
 * Adapter for main menu activity.
 *
 */
public final class MenuAdapter extends ArrayAdapter<MenuEntry> implements AdapterView.OnItemClickListener {
    /** App context. */
	private final Context context;
	
	/** Constructor. */
	public MenuAdapter(final Context context) {
		// The layout id is unused because getView builds every row itself.
		super(context, -1);
		this.context = context;
	}

	@Override
	public final int getViewTypeCount() {
		// Two recycling pools keep a convertView of the other type from reaching getView, where
		// its cast would fail.
		return (2);
	}
	
	@Override
	public final int getItemViewType(final int position) {
		// Entry view types must be 0 or 1 to stay below the count above; any value other than 1 is
		// drawn as a MenuItemView and must come from a MenuItemEntry.
		return (getItem(position).viewType);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		final MenuEntry entry = getItem(position);
		
		View view = convertView;
		// View type 1 is the default sms banner
		if (entry.viewType == 1) {
			if (view == null) {
				view = new BannerView(context);
			}
			
			((BannerView) view).set((BannerEntry) entry);
		} else {
			if (view == null) {
				view = new MenuItemView(context);
			}
			
			((MenuItemView) view).set((MenuItemEntry) entry);
		}
		
		return (view);
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
		if (((MenuEntry) parent.getItemAtPosition(position)).viewType == 1) {
			Analytics.track("136_MenuDefaultSmsBannerTapped");
			final Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
			((Activity) context).startActivityForResult(intent, 9);
		} else {
			switch (((MenuItemEntry) parent.getItemAtPosition(position)).itemType) {
				case CONTACT:
					Analytics.track("31_MenuContactUsTapped");
					UserVoice.launchContactUs(context);
					break;
				
				case RATE:
					Analytics.track("32_MenuRateUsTapped");
					// Opens the store app's page for this package, falling back to the web page
					// when no app handles market links.
					final String packageName = context.getPackageName();

					try {
						context.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
					} catch (final ActivityNotFoundException e) {
						// No market app installed, open the store web page instead
						context.startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
					}
					break;
				
				case FAQ:
					Analytics.track("33_MenuFAQTapped");
					final Intent faqIntent = new Intent(Intent.ACTION_VIEW);
			    	// The FAQ address comes from a string resource and opens in whatever app
			    	// handles the view action.
			    	faqIntent.setData(Uri.parse(context.getString(R.string.invi_faq_url)));
			    	context.startActivity(faqIntent);
					break;
				
				case SETTINGS:
					Analytics.track("29_MenuSettingsTapped");
					context.startActivity(new Intent(context, SettingsActivity.class));
					break;
					
				case INVITE:
					Analytics.track("30_MenuInviteTapped");
					context.startActivity(new Intent(context, InviteContactsActivity.class));
					break;
				
				// Tutorial and About taps do nothing here.
				case TUTORIAL:
				case ABOUT:
					break;
			}
		}
	}
}
