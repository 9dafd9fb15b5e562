/*
 * Starts SMS and contact backups when a scheduled broadcast arrives, each only if its Sms or
 * Contact extra parses to 1.
 */
package com.syviNia.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syviNia.antiTheftCloud.CommonUtilities;

public class ScheduledBackupReciver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try 
		{
			Bundle extras = intent.getExtras();
			String job_name = extras.getString("job_name");
			// Both values are parsed before either backup starts, so a missing or non-numeric
			// Contact value also skips the SMS backup.
			int isSMS = Integer.parseInt(extras.getString("Sms"));
			int isContact = Integer.parseInt(extras.getString("Contact"));
			Log.v("ScheduledBackupReciver ", job_name + " " + isSMS + " "+ isContact);
			if(isSMS==1)
				CommonUtilities.callBackupSMS(context);
			
			if (isContact==1)
				CommonUtilities.callBackupContacts(context);
		}
		
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
		}

	}

}
