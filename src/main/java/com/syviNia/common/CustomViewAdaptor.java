/*
 * Binds rows of a cursor of filter rules to list items. For each row, bindView reads the _number
 * column and looks up a matching contact name through the contacts PhoneLookup provider. It shows
 * or hides the name view depending on whether a name was found. The filter_type column then picks
 * the icon and text: 1 shows the number with a call icon, 0 shows an SMS icon plus the forbidden
 * text, and 2 shows the number with a combined icon. In the SMS case, the sentinel "$any$" is
 * replaced by localised "any" labels.
 */
package com.syviNia.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

/**
 * This is a customized class for creating a view required of eScan call filter
 **/
public class CustomViewAdaptor extends SimpleCursorAdapter {

    private static final String TAG = "CustomViewAdaptor";

    /**
     * Constructor for creating above class
     **/
    public CustomViewAdaptor(Context context, int layout, Cursor c,
                             String[] from, int[] to, int[] image) {
        super(context, layout, c, from, to);

    }

    @Override
    public void bindView(View v, Context context, Cursor c) {
        WriteLogToFile
                .write_general_log("CustomViewAdaptor - bind", context);
        // getColumnIndex returns -1 when the column is absent, and getString then fails, so the
        // cursor must carry _number.
        String phone = c.getString(c.getColumnIndex("_number"));
        // Uri.encode escapes characters such as '+' so the number survives as a single path
        // segment.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phone));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        String rContactName = "";
        Cursor phoneCursor = context.getContentResolver().query(lookupUri,
                mPhoneNumberProjection, null, null, null);
        // An empty lookup leaves rContactName as "", which hides the name view below. When several
        // contacts share the number, only the first match is used.
        if (phoneCursor.getCount() > 0) {
            phoneCursor.moveToFirst();
            rContactName = phoneCursor.getString(phoneCursor
                    .getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        // Closed right after use because a new cursor is opened on every bind.
        phoneCursor.close();
        int type = c.getInt(c.getColumnIndex("filter_type"));


        ImageView type_image = (ImageView) v.findViewById(R.id.type_image);

        TextView typeDescription = (TextView) v
                .findViewById(R.id.typeDescriptionBlacknWhiteList);
        TextView phoneNo = (TextView) v.findViewById(R.id.phoneNoBlacknWhiteList);
        TextView tvContactName = (TextView) v.findViewById(R.id.tvContactName);
        // A name of only whitespace counts as missing.
        if (rContactName.trim().length() == 0) {
            tvContactName.setVisibility(View.GONE);
        } else {
            tvContactName.setText(rContactName);
            tvContactName.setVisibility(View.VISIBLE);
        }

        // / its for call
        if (type == 1) {
            WriteLogToFile
                    .write_general_log("CustomViewAdaptor - call", context);
            type_image.setImageResource(R.drawable.call);
            typeDescription.setVisibility(View.GONE);
            phoneNo.setTextColor(context.getResources().getColor(
                    R.color.TextColor));
            phoneNo.setText(phone);

            // / its for SMS

        } else if (type == 0) {
            WriteLogToFile
                    .write_general_log("CustomViewAdaptor - sms", context);
            type_image.setImageResource(R.drawable.sms);
            String forbiddenText = c.getString(c
                    .getColumnIndex("forbidden_text"));
            Log.v(TAG, ":" + forbiddenText);
            typeDescription.setVisibility(View.VISIBLE);
            // "$any$" marks a rule that matches any message text, so the label is built from
            // localised strings instead.
            if (forbiddenText.equals("$any$")) {
                typeDescription.setTextColor(context.getResources().getColor(
                        android.R.color.black));
                typeDescription.setText(context.getString(R.string.text)
                        + " : " + context.getString(R.string.any));
            } else {
                typeDescription.setText(context.getString(R.string.text)
                        + " : " + forbiddenText);
                typeDescription.setTextColor(context.getResources().getColor(
                        android.R.color.black));
            }

            phoneNo.setVisibility(View.VISIBLE);
            // The same sentinel in the number column means any sender. A real number keeps the
            // theme TextColor.
            if (phone.equals("$any$")) {
                phoneNo.setTextColor(context.getResources().getColor(
                        android.R.color.black));
                phoneNo.setText(context.getString(R.string.any_number));
            } else {
                phoneNo.setText(phone);
                phoneNo.setTextColor(context.getResources().getColor(
                        R.color.TextColor));
            }

            // / its for both call and sms

        } else if (type == 2) {
            WriteLogToFile
                    .write_general_log("CustomViewAdaptor - both", context);
            type_image.setImageResource(R.drawable.callnsms);
            typeDescription.setVisibility(View.GONE);
            phoneNo.setTextColor(context.getResources().getColor(
                    R.color.TextColor));
            phoneNo.setText(phone);
        }
    }

}
