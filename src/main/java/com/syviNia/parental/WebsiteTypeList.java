/*
 * Lists the website categories from the database's category table with a checkbox each, and lets
 * the user switch each category's status, select or clear all, restore defaults, or fetch an
 * updated category list. A managed cursor from the Database opened in onCreate feeds a
 * SimpleCursorAdapter whose view binder translates names through setcategorylanguage and draws
 * status as a checkbox. Status changes write to the database, set is_setting_change in the default
 * shared preferences, and call requery. Background work reports back through two Handlers that
 * show and close progress dialogs, while the static isClickable flag keeps the update from
 * starting twice.
 */
package com.syviNia.parental;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.help.MainHelp;
import com.syviNia.login.InitializingThread;
import com.syviNia.mdm.adp.R;

public class WebsiteTypeList extends ListActivity
{
	/**
	 * Static, so the guard is shared by every instance of this screen; it is set false when an
	 * update starts and true when it finishes, when the no-connection dialog closes, or when
	 * onResume runs.
	 */
	public static boolean isClickable = true;
	private Database db;
	private Cursor cur;
	/**
	 * Column positions read once in onCreate from the category cursor; the view binder compares
	 * against them to tell which column it is binding.
	 */
	private int categoryNameIndex;
	private int categoryStatusIndex;
	private int categoryIdIndex;
	private SharedPreferences pref;
	/**
	 * Kept in a field so the progress dialog's cancel listener can reach the running update.
	 */
	UpdateCategoryThread updateCategoryThread;
	private static final String WEBSITE_PREFERENCE = "websitePrefrence";

	/**
	 * Acts on msg.arg1: 0 shows a progress dialog and 1 closes it, re-enables the update button
	 * and requeries. pb is kept between messages, so a 1 must follow a 0 on this handler, or pb is
	 * still null.
	 */
	private Handler handler = new Handler()
	{
		ProgressDialog pb = null;

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.arg1)
			{
				case 0:// started
					// The last three arguments make the dialog indeterminate and cancellable and
					// set a listener that runs when the user backs out of it.
					pb = ProgressDialog.show(WebsiteTypeList.this, "", getString(R.string.fetching_list), true, true, new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							updateCategoryThread.cancel(false);
						}
					});

					break;
				case 1:// finished
					pb.cancel();
					setIsClickable(true);
					cur.requery();
					break;
			}

		}
	};
	private Handler setDefaultHandler = new Handler() // progress dialog while default values are restored
	{
		ProgressDialog pb = null;

		@Override
		public void handleMessage(Message msg)
		{
			// Acts on msg.what rather than arg1: 1 shows a progress dialog that the user cannot
			// cancel, and 2 dismisses it and requeries so the restored statuses appear. A 2
			// arriving before any 1 would find pb null.
			switch(msg.what)
			{
				case 1:
					pb = ProgressDialog.show(WebsiteTypeList.this, null, "Setting default values");
					break;
				case 2:
					pb.dismiss();
					cur.requery();
				default:
					break;
			}
		}
	};

	/**
	 * Maps an English category name, compared ignoring case, to its localized string resource.
	 * Every if is tested with no else, but the names are distinct, so at most one matches; for
	 * example "arts" matches "Arts" and returns the text of R.string.arts. A name with no match
	 * returns the initial value unchanged, and a null name throws NullPointerException at the
	 * first equalsIgnoreCase.
	 */
	public static String setcategorylanguage(String categoryName, Context mContext)
	{
		String categoryNameLanguage = "";
		if(categoryName.equalsIgnoreCase("Uncategorized"))
			categoryNameLanguage = mContext.getResources().getString(R.string.uncategorized);
		if(categoryName.equalsIgnoreCase("Advertisements & Pop-Ups"))
			categoryNameLanguage = mContext.getResources().getString(R.string.advertisements_pop_ups);
		if(categoryName.equalsIgnoreCase("Alcohol & Tobacco"))
			categoryNameLanguage = mContext.getResources().getString(R.string.alcohol_tobacco);
		if(categoryName.equalsIgnoreCase("Anonymizers"))
			categoryNameLanguage = mContext.getResources().getString(R.string.anonymizers);
		if(categoryName.equalsIgnoreCase("Arts"))
			categoryNameLanguage = mContext.getResources().getString(R.string.arts);
		if(categoryName.equalsIgnoreCase("Business"))
			categoryNameLanguage = mContext.getResources().getString(R.string.business);
		if(categoryName.equalsIgnoreCase("Transportation"))
			categoryNameLanguage = mContext.getResources().getString(R.string.transportation);
		if(categoryName.equalsIgnoreCase("Chat"))
			categoryNameLanguage = mContext.getResources().getString(R.string.chat);
		if(categoryName.equalsIgnoreCase("Forums & Newsgroups"))
			categoryNameLanguage = mContext.getResources().getString(R.string.forums_newsgroups);
		if(categoryName.equalsIgnoreCase("Compromised"))
			categoryNameLanguage = mContext.getResources().getString(R.string.compromised);
		if(categoryName.equalsIgnoreCase("Computers & Technology"))
			categoryNameLanguage = mContext.getResources().getString(R.string.computers_technology);
		if(categoryName.equalsIgnoreCase("Criminal Activity"))
			categoryNameLanguage = mContext.getResources().getString(R.string.criminal_activity);
		if(categoryName.equalsIgnoreCase("Dating & Personals"))
			categoryNameLanguage = mContext.getResources().getString(R.string.dating_personals);
		if(categoryName.equalsIgnoreCase("Download Sites"))
			categoryNameLanguage = mContext.getResources().getString(R.string.download_sites);
		if(categoryName.equalsIgnoreCase("Education"))
			categoryNameLanguage = mContext.getResources().getString(R.string.education);
		if(categoryName.equalsIgnoreCase("Finance"))
			categoryNameLanguage = mContext.getResources().getString(R.string.finance);
		if(categoryName.equalsIgnoreCase("Entertainment"))
			categoryNameLanguage = mContext.getResources().getString(R.string.entertainment);
		if(categoryName.equalsIgnoreCase("Games"))
			categoryNameLanguage = mContext.getResources().getString(R.string.games);
		if(categoryName.equalsIgnoreCase("Gambling"))
			categoryNameLanguage = mContext.getResources().getString(R.string.gambling);
		if(categoryName.equalsIgnoreCase("Hate & Intolerance"))
			categoryNameLanguage = mContext.getResources().getString(R.string.hate_intolerance);
		if(categoryName.equalsIgnoreCase("Government"))
			categoryNameLanguage = mContext.getResources().getString(R.string.government);
		if(categoryName.equalsIgnoreCase("Illegal Drug"))
			categoryNameLanguage = mContext.getResources().getString(R.string.illegal_drug);
		if(categoryName.equalsIgnoreCase("Health & Medicine"))
			categoryNameLanguage = mContext.getResources().getString(R.string.health_medicine);
		if(categoryName.equalsIgnoreCase("Job Search"))
			categoryNameLanguage = mContext.getResources().getString(R.string.job_search);
		if(categoryName.equalsIgnoreCase("News"))
			categoryNameLanguage = mContext.getResources().getString(R.string.news);
		if(categoryName.equalsIgnoreCase("Streaming Media & Downloads"))
			categoryNameLanguage = mContext.getResources().getString(R.string.streaming_media_downloads);
		if(categoryName.equalsIgnoreCase("Nudity"))
			categoryNameLanguage = mContext.getResources().getString(R.string.nudity);
		if(categoryName.equalsIgnoreCase("Non-profits & NGOs"))
			categoryNameLanguage = mContext.getResources().getString(R.string.non_profits_nGOs);
		if(categoryName.equalsIgnoreCase("Phishing & Fraud"))
			categoryNameLanguage = mContext.getResources().getString(R.string.phishing_fraud);
		if(categoryName.equalsIgnoreCase("Personal Sites"))
			categoryNameLanguage = mContext.getResources().getString(R.string.personal_sites);
		if(categoryName.equalsIgnoreCase("Real Estate"))
			categoryNameLanguage = mContext.getResources().getString(R.string.real_estate);
		if(categoryName.equalsIgnoreCase("Religion"))
			categoryNameLanguage = mContext.getResources().getString(R.string.religion);
		if(categoryName.equalsIgnoreCase("Politics"))
			categoryNameLanguage = mContext.getResources().getString(R.string.politics);
		if(categoryName.equalsIgnoreCase("Pornography/Sexually Explicit"))
			categoryNameLanguage = mContext.getResources().getString(R.string.pornography_sexually_explicit);
		if(categoryName.equalsIgnoreCase("Shopping"))
			categoryNameLanguage = mContext.getResources().getString(R.string.shopping);
		if(categoryName.equalsIgnoreCase("Social Networking"))
			categoryNameLanguage = mContext.getResources().getString(R.string.social_networking);
		if(categoryName.equalsIgnoreCase("Restaurants & Dining"))
			categoryNameLanguage = mContext.getResources().getString(R.string.restaurants_dining);
		if(categoryName.equalsIgnoreCase("Search Engines & Portals"))
			categoryNameLanguage = mContext.getResources().getString(R.string.search_Engines_portals);
		if(categoryName.equalsIgnoreCase("Malware"))
			categoryNameLanguage = mContext.getResources().getString(R.string.malware);
		if(categoryName.equalsIgnoreCase("Spam Sites"))
			categoryNameLanguage = mContext.getResources().getString(R.string.spam_sites);
		if(categoryName.equalsIgnoreCase("Sports"))
			categoryNameLanguage = mContext.getResources().getString(R.string.sports);
		if(categoryName.equalsIgnoreCase("Violence"))
			categoryNameLanguage = mContext.getResources().getString(R.string.violence);
		if(categoryName.equalsIgnoreCase("Weapons"))
			categoryNameLanguage = mContext.getResources().getString(R.string.weapons);
		if(categoryName.equalsIgnoreCase("Translators"))
			categoryNameLanguage = mContext.getResources().getString(R.string.translators);
		if(categoryName.equalsIgnoreCase("Travel"))
			categoryNameLanguage = mContext.getResources().getString(R.string.travel);
		if(categoryName.equalsIgnoreCase("Leisure & Recreation"))
			categoryNameLanguage = mContext.getResources().getString(R.string.leisure_recreation);
		if(categoryName.equalsIgnoreCase("General"))
			categoryNameLanguage = mContext.getResources().getString(R.string.general);
		if(categoryName.equalsIgnoreCase("Web-based Email"))
			categoryNameLanguage = mContext.getResources().getString(R.string.web_based_mail);
		if(categoryName.equalsIgnoreCase("Fashion & Beauty"))
			categoryNameLanguage = mContext.getResources().getString(R.string.fashion_beauty);
		if(categoryName.equalsIgnoreCase("Cults"))
			categoryNameLanguage = mContext.getResources().getString(R.string.cults);
		if(categoryName.equalsIgnoreCase("Botnets"))
			categoryNameLanguage = mContext.getResources().getString(R.string.botnets);
		if(categoryName.equalsIgnoreCase("Image Sharing"))
			categoryNameLanguage = mContext.getResources().getString(R.string.image_sharing);
		if(categoryName.equalsIgnoreCase("Information Security"))
			categoryNameLanguage = mContext.getResources().getString(R.string.information_security);
		if(categoryName.equalsIgnoreCase("Instant Messaging"))
			categoryNameLanguage = mContext.getResources().getString(R.string.instant_messaging);
		if(categoryName.equalsIgnoreCase("Network Errors"))
			categoryNameLanguage = mContext.getResources().getString(R.string.network_errors);
		if(categoryName.equalsIgnoreCase("Greeting cards"))
			categoryNameLanguage = mContext.getResources().getString(R.string.greeting_cards);
		if(categoryName.equalsIgnoreCase("Hacking"))
			categoryNameLanguage = mContext.getResources().getString(R.string.hacking);
		if(categoryName.equalsIgnoreCase("Illegal Software"))
			categoryNameLanguage = mContext.getResources().getString(R.string.illegal_software);
		if(categoryName.equalsIgnoreCase("Sex Education"))
			categoryNameLanguage = mContext.getResources().getString(R.string.sex_education);
		if(categoryName.equalsIgnoreCase("Tasteless"))
			categoryNameLanguage = mContext.getResources().getString(R.string.tasteless);
		if(categoryName.equalsIgnoreCase("Child Abuse Images"))
			categoryNameLanguage = mContext.getResources().getString(R.string.child_abuse_images);
		if(categoryName.equalsIgnoreCase("Parked Domains"))
			categoryNameLanguage = mContext.getResources().getString(R.string.parked_domains);
		if(categoryName.equalsIgnoreCase("Peer-to-Peer"))
			categoryNameLanguage = mContext.getResources().getString(R.string.peer_to_peer);
		if(categoryName.equalsIgnoreCase("Private IP Addresses"))
			categoryNameLanguage = mContext.getResources().getString(R.string.private_iP_addresses);
		if(categoryName.equalsIgnoreCase("School Cheating"))
			categoryNameLanguage = mContext.getResources().getString(R.string.school_cheating);
		return categoryNameLanguage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- create", this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picker_list_layout);
		// The default shared preferences, where status changes raise the is_setting_change flag.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView)findViewById(R.id.tvPickerHead)).setText(R.string.website_categories);
		((Button)findViewById(R.id.btnExclusion)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.btnUpdateCategory)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.btnInclusionCategory)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.tvHead)).setText(getString(R.string.you_can_block_view_of_websites));
		((TextView)findViewById(R.id.tvSubHead)).setText(getString(R.string.block_website_in_following_categories));
		((LinearLayout)findViewById(R.id.llIdentificationButton)).setVisibility(View.VISIBLE);
		db = new Database(this);
		db.open();
		// Managed by the activity, so it is released with the activity's lifecycle; db stays open
		// until onDestroy.
		cur = db.getCategoryTableCursor();
		startManagingCursor(cur);

		categoryNameIndex = cur.getColumnIndex("category_name");
		categoryStatusIndex = cur.getColumnIndex("category_status");
		categoryIdIndex = cur.getColumnIndex("category_id");
		String[] from = new String[]{"category_name", "category_status"};
		int[] to = new int[]{R.id.tvRow, R.id.cbRow};

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.multi_choice_row, cur, from, to);
		// Binds the two mapped columns by hand. Returning true tells the adapter the view is
		// finished, and false leaves the view to default binding.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
		{

			public boolean setViewValue(View view, Cursor c, int columnIndex)
			{
				// The name view shows the localized label, so a name unknown to
				// setcategorylanguage shows as empty text.
				if(categoryNameIndex == columnIndex)
				{
					((TextView)view).setText(setcategorylanguage(c.getString(columnIndex), WebsiteTypeList.this));
					return true;
				}
				else if(categoryStatusIndex == columnIndex)
				{
					CheckBox cb = (CheckBox)view;
					cb.setVisibility(View.VISIBLE);
					// The category id is stored as an Integer tag on the checkbox, so the click
					// listener can read it back without moving the cursor.
					view.setTag( c.getInt(categoryIdIndex));
					// Status 1 shows as checked; any other value, such as 0, shows as unchecked.
					if(c.getInt(columnIndex) ==1)
					{
						cb.setChecked(true);
					}
					else
					{
						cb.setChecked(false);
					}
					return true;
				}
				return false;
			}
		});

		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> arg0, View view, int position, long i)
			{
				ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				am.restartPackage("com.android.browser");
				CheckBox cb = (CheckBox)view.findViewById(R.id.cbRow);
				// Reads back the category id that the view binder stored as this row's tag.
				Integer id = (Integer) cb.getTag();
				// The new status is the inverse of what the checkbox shows: a checked row (status
				// 1) is written as false and an unchecked one as true. requery then rebinds the
				// checkbox from the stored value.
				boolean isChecked = cb.isChecked();
				SharedPreferences.Editor prefEditor = pref.edit();
				// Marks that filter settings changed; commit writes synchronously, before the
				// database update.
				prefEditor.putBoolean("is_setting_change", true);
				prefEditor.commit();
				db.updateCategoryStatus(id, !isChecked);
				cur.requery();
			}
		});
		setListAdapter(adapter);
	}

	public void onInclusionClick(View view)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- inclusion", this);
		// Opens BlockWebsite; the exclusion button opens WebsiteList instead.
		Intent intent = new Intent(this, BlockWebsite.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- onCreateOptionsMenu", this);
		MenuInflater infl = getMenuInflater();
		infl.inflate(R.menu.menu_parental, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- destroy", this);
		super.onDestroy();
		// Closed after super.onDestroy has released the managed cursor.
		db.close();
	}

	public void onExclusionClick(View view)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- exclusion", this);
		Intent intent = new Intent(this, WebsiteList.class);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- option select", this);
		switch(item.getItemId())
		{
			case R.id.select:
				SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putBoolean("is_setting_change", true);
				prefEditor.commit();
				boolean updateStatus = false;
				// moveToFirst followed by moveToPrevious places the cursor before the first row,
				// so the loop below visits every row, the first one included.
				cur.moveToFirst();
				cur.moveToPrevious();
				while(cur.moveToNext())
				{
					// Any unchecked row means select all. If every row is checked, or there are no
					// rows, updateStatus stays false and every category is cleared. For statuses
					// 1, 0, 1 the loop stops at the second row and all three become true.
					if(cur.getInt(categoryStatusIndex) == 0)
					{
						updateStatus = true;
						break;
					}
				}
				db.updateAllCategoryStatus(updateStatus);
				cur.requery();
				return true;
			case R.id.revertToDefault:
				ActivityManager activityManager1 = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				activityManager1.restartPackage("com.android.browser");
				// Restores defaults in the background; setDefaultHandler shows its progress dialog
				// for what 1, and closes it and requeries for what 2.
				new InitializingThread(WebsiteTypeList.this, setDefaultHandler, true).execute();
				return true;
			case R.id.icontext:
				Intent i = new Intent(this, MainHelp.class);
				// MainHelp receives the help page's raw resource id under the raw_id key.
				i.putExtra("raw_id", R.raw.blocked_websites_help);
				startActivity(i);
				return true;
			// Unhandled items still fall through to return true.
			default:
		}
		return true;
	}

	@Override
	protected void onResume()
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- resume", this);
		super.onResume();
		// Re-enables the update button whenever the screen returns, in addition to the handler's
		// finish message.
		setIsClickable(true);
	}

	public void onUpdateCategoryClick(View view)
	{
		WriteLogToFile.write_general_log("WebsiteTypeList- updatecateg", this);
		// Ignores taps while an update is running or the no-connection dialog is open.
		if(!isClickable)
			return;
		setIsClickable(false);
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only a null result, meaning there is no active network, leads to the error dialog below.
		if(info != null)
		{
			updateCategoryThread = new UpdateCategoryThread();
			// Passes this activity's handler, whose arg1 messages 0 and 1 show and close the
			// progress dialog.
			updateCategoryThread.execute(this, handler);
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please Connect to Internet and try again later");
			builder.setTitle("Connection Error");
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			// The OK button cancels the dialog, so both OK and back reach this listener and
			// re-enable the update button.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					setIsClickable(true);
				}
			});
			builder.create().show();
		}
	}
	/**
	 * Writes the static flag, so the change applies to every instance of this screen.
	 */
	private void setIsClickable(boolean isClickable)
	{
		WebsiteTypeList.isClickable = isClickable;
	}
}
