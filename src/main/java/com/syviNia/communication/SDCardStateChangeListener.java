/*
 * Tracks the external SD card from media broadcasts. A mount compares the card's CID with the one
 * kept in default preferences, stores the new CID, sets the "sd_card_change" flag only when a
 * different card replaces a known one, and reports the card with its total memory. Removal-type
 * broadcasts are counted in a static counter, and every second one reports the hardware as
 * removed; a mount resets the count.
 */
package com.syviNia.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.syviNia.common.commonGlobalVariables;

public class SDCardStateChangeListener extends BroadcastReceiver
{
	final String MEDIA_REMOVED="android.intent.action.MEDIA_REMOVED";
	final String MEDIA_UNMOUNTED="android.intent.action.MEDIA_UNMOUNTED";
	final String MEDIA_BAD_REMOVAL="android.intent.action.MEDIA_BAD_REMOVAL";
	final String MEDIA_MOUNTED="android.intent.action.MEDIA_MOUNTED";
	final String MEDIA_EJECT="android.intent.action.MEDIA_EJECT";
	
	/**
	 * Static so the count carries across broadcasts and receiver instances within the same
	 * process.
	 */
	private static int counter = 0;
	public static final String TAG = "SDCardStateChangeListener";
	public static boolean firstConnect = true;

	@Override
	public void onReceive(final Context context, Intent intent) 
	{
		String action = intent.getAction();
		
		final SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(context);
		Events mEvents=new Events(context);
		SharedPreferences.Editor edit = preferenceManager.edit();
			
		if(action.equalsIgnoreCase(MEDIA_MOUNTED))
		{
			try
			{
				String last_cid,current_cid;
				current_cid = commonGlobalVariables.getSdCardCid();
				// Read before any branch, so it runs even when the CID is null and no event
				// follows.
				long sd_total_memory= HardwareInformation.initMemoryPath("MOUNTED");
				// To get previous SdCard CID
				last_cid = preferenceManager.getString("external_memory_card_cid", "UNKNOWN");
				
				Log.d(TAG,"check last cid ->"+last_cid);
				// With a null CID nothing is stored or reported, though the counter is still reset
				// below.
				if(current_cid!=null)
				{
					// "UNKNOWN" is the default for a missing key, so this is the first card seen,
					// and its CID is saved as the baseline.
					if(last_cid.equalsIgnoreCase("UNKNOWN"))
					{
						Log.d(TAG," sd card was not present new card found -> "+current_cid);
						edit.putBoolean("sd_card_change", false);
						
						mEvents.eventNewHardwareFound(sd_total_memory);
						
						edit.putString("external_memory_card_cid", current_cid);
						edit.commit();
					}
					else
					{
						// Same card: the flag is cleared and the card is reported again; the
						// stored CID is left as is.
						if(current_cid.equalsIgnoreCase(last_cid))
						{
							Log.d(TAG," same card mounted."+current_cid);
							edit.putBoolean("sd_card_change", false);
							edit.commit();
							
							mEvents.eventNewHardwareFound(sd_total_memory);
							edit.commit();
						}
						else
							if(!last_cid.equalsIgnoreCase("UNKNOWN"))
							{
								if(!current_cid.equalsIgnoreCase(last_cid))
								{
									// Different card after a known one: the flag is set to true
									// and the new CID becomes the baseline.
									Log.d(TAG,"sd_card was present last time new found"+current_cid);
									edit.putBoolean("sd_card_change", true);
									edit.putString("external_memory_card_cid", current_cid);						
									edit.commit();
									
									mEvents.eventNewHardwareFound(sd_total_memory);								
								}
							}
					}
				}
			}
			catch(Exception e)
			{
				// Any exception skips the rest of the mount handling, so no event is sent for that
				// mount.
				e.printStackTrace();
			}
		
			counter=0;// for next condition
		}
		
		if(action.equalsIgnoreCase(MEDIA_UNMOUNTED) || action.equalsIgnoreCase(MEDIA_REMOVED) || action.equalsIgnoreCase(MEDIA_EJECT) || action.equalsIgnoreCase(MEDIA_BAD_REMOVAL))
		{
			Log.d(TAG,"counter -> "+counter);
			counter++;
			
			// Trace: with counter at 0, the first removal broadcast makes it 1 and does nothing;
			// the second makes it 2, sends the removal event and returns it to 0. The stored CID
			// is not cleared, so the same card mounted again takes the same-card branch.
			if(counter==2)
			{
				edit.putBoolean("sd_card_change", false);
				edit.commit();
				
				mEvents.eventNewHardwareRemoved();
				
				Log.d(TAG,"SdCard Unmounted");
				counter = 0;
			}
		}	
		//SD Card feature ends
	}// on Receive

	
}
