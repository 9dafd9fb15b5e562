package com.syviNia.smsncallFilter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;
import com.syviNia.license.EscanEncoder;

/**
 * Parses an incoming SMS intent and decides whether to block it, and whether its body is a
 * password command.
 */
public class SMSBlockerService 
{
	private static final String TAG = "SMSBlockerService";
	public String phone_number;
	private String message = ""; 
	
	public static final int BLOCK = 0;
	public static final int UNBLOCK = 1;
	public static final int UNBLOCK_WITH_POPUP = 2;
	
	//command message
	public static final int IS_NONE = 0;
	public static final int IS_WIPE_MESSAGE = 1;
	public static final int IS_LOCATE_MESSAGE = 2;
	public static final int IS_BLOCK_MESSAGE = 3;
	public static final int IS_SCREAM_MESSAGE = 4;
	
	private Context context;
	
    public SMSBlockerService(Intent intent, Context context)
    {
    	Bundle bundle = intent.getExtras();
    	this.context = context;
    	
        SmsMessage[] msgs = null;
        
        if (bundle != null)
        {
        	// Each PDU is one part of a possibly multipart message. A bundle without "pdus" makes
        	// pdus null, and the length read throws.
        	Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) 
            {
            	msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }    
           
            if(msgs.length != 0)
            {
                // The sender is taken from the first part only. All parts are assumed to come from
                // the same address.
                phone_number = msgs[0].getDisplayOriginatingAddress();
            }
            
            for (int i = 0; i < msgs.length; i++)
            {
            	// Joins the parts in order, so a message split into three PDUs becomes one body
            	// string.
            	message += msgs[i].getDisplayMessageBody();
            }
        }
    }
    
    /**
     * Conditions
     * 1. If the rule is blacklist mode and also the block non numeric is checked all numbers 
     * not having the number value must be blocked
     * 2. If whitelist mode is set and if the number is present in whitelist dont block
     * 3. If whitelist mode is set and allow_contact is checked, allow if found in contact list else block 
     * irrespective of whether block_non_numeric value is set
     * 4. if blacklist mode is set and if the number is present in blacklist block
     * 5. If both modes are set 
     *    a. the number is allowed if it is whitelisted
     *    b. otherwise if the number is found in the blacklist it is blocked
     *    c. otherwise it is allowed if found in contacts (allow_contact), blocked if it is
     *    not numeric (block_non_numeric), else unblocked with a popup
     */
    
    public int checkIfHasToBeBlocked()
    {
    	WriteLogToFile.write_general_log("SMSBlockerService- checkIfHasToBeBlocked", context);
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
    	String scan_mode = settings.getString("callnsms_mode", "none");
       
        boolean allow_contact = settings.getBoolean("allow_contacts", false);
        boolean block_non_numeric = settings.getBoolean("block_non_numeric", false);
        
        boolean exists_in_contacts = false;
        // The contacts are only queried when allow_contacts is on. Otherwise exists_in_contacts
        // stays false.
        if(allow_contact)
        {
        	Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
        	String[] projections = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
        	Cursor cursor = context.getContentResolver().query(uri, projections, null, null, null);
		    if ( cursor.getCount() > 0)
			{
				exists_in_contacts = true;
		    }
		    cursor.close();
	    }
        
        // In blacklist mode this check runs before any database lookup. A non-numeric sender such
        // as an alphanumeric ID is blocked without looking at the lists.
        if( scan_mode.equals("blacklist") && block_non_numeric && ( !isNumeric(phone_number) ))
        {
        	return BLOCK;
        }
        
        //first try to check if the sms text matched.
        Database database = new Database(context);
        database.open();
        
        // lookup results: 0 not found, 1 whitelisted, 2 blacklisted
        int filter_text = 0;
        int both = 0;
        
        // Lookups run in priority order: text filters, then the number in any list, then the body
        // in any list. The first non-zero result wins.
        filter_text = database.CheckSmsInTextFilters(phone_number, message);
        if( filter_text == 0 )
        {
        	filter_text = database.CheckSmsInAny(phone_number);
        	if( filter_text == 0 )
        	{
        		filter_text = database.checkSmsTextInAny(message);
        	}
        }
        
        // Checked separately from filter_text. The mode branches below treat either value as a
        // match.
        both = database.BothEntryPresent(phone_number);
        
        database.close();

        if (scan_mode.equals("blacklist"))
        {
        	if ( filter_text == 2 || both == 2 )
            {
            	return BLOCK;
            }
            else
            {
            	if( block_non_numeric && ( !isNumeric(phone_number) )  )
                {
            		
                }
            }
        }else if( scan_mode.equals("whitelist") )
        {
        	WriteLogToFile.write_general_log("SMSBlockerService- whitelist mode", context);
        	
        	//allow if there is a whitelist entry or if contact is there (if allow_contacts is enabled)  
        	if( ( filter_text == 1 ) || ( both == 1 ) || ( allow_contact && exists_in_contacts ) )
        	{
        		
        	}else
        	{
        		return BLOCK;
        	}
        }else if( scan_mode.equals("both") )
        {
        	WriteLogToFile.write_general_log("SMSBlockerService- unblock with pop", context);
        	
        	//it must be allowed if found in whitelist, we cannot block saying any of these conditions
        	if( (filter_text == 1) || (both == 1) )
        	{
        		
        	}else
        	{
	        	if( (filter_text == 2) || (both == 2) )
	        	{
	        		return BLOCK;
	        	}else
	        	{
		        	if( ( allow_contact && exists_in_contacts ) )
		        	{
		        		
		        	}else
		        	{
			        	if( block_non_numeric && ( !isNumeric(phone_number) ) )
			        	{
			        		return BLOCK;
			        	}else
			        	{
			        		return UNBLOCK_WITH_POPUP;
			        	}
		        	}
		        }
	        }
        }
        
        // Reached whenever no branch returned early, so every case not blocked or popped up counts
        // as allowed.
        return UNBLOCK;
    }
    
    public int checkMessage()
    {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // If cn_dsa is unset, null is passed to the decoder. The password is read even when
        // IS_PASSWORD_SET is false.
        String pwd = EscanEncoder.androidDecode( settings.getString("cn_dsa", null) );
        
        if( settings.getBoolean("IS_PASSWORD_SET", false) == true)
        {
        	// Both the body and the password are upper-cased, so the comparison ignores case.
        	// For example, "wipe:ABC" matches the password "ABC".
        	String msg = message.toUpperCase().trim();
        	pwd = pwd.trim().toUpperCase();
        	if( msg.equals( "WIPE:" + pwd.trim() ))
        	{
        		return IS_WIPE_MESSAGE;
        	}else if( msg.equals( "LOCATE:" + pwd.trim() ))
        	{
        		return IS_LOCATE_MESSAGE;
        	}else if( msg.equals( "LOCK:" + pwd.trim() ))
        	{
        		return IS_BLOCK_MESSAGE;
        	}else if( msg.equals( "SCREAM:" + pwd.trim() ))
        	{
        		return IS_SCREAM_MESSAGE;
        	}else
        	{
        		return IS_NONE;
        	}
        }
        return IS_NONE;
    }
    
    public String getMessage()
    {
    	WriteLogToFile.write_general_log("SMSBlockerService- getmsg", context);
        return message;
    }
    
    public String getPhoneNumber()
    {
    	WriteLogToFile.write_general_log("SMSBlockerService- getphn", context);
    	return phone_number;
    }
    
    private boolean isNumeric(String phone_number)
    {
    	WriteLogToFile.write_general_log("SMSBlockerService- is numrc", context);
    	
    	try
    	{
    		phone_number.matches("^\\+?\\d+");
    	}catch(Exception e)
    	{
    		Log.e("KDjfkld", "Kdfl");
    	}
    	// Accepts digits with an optional leading plus. So "+15551234" passes, while "1-555" or an
    	// empty string fails.
    	return phone_number.matches("^\\+?\\d+");
    }
}
