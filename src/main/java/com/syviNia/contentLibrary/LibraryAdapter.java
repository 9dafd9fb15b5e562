/*
 * Binds a list of string maps, one per content library file, to list rows. getView reuses a
 * recycled row when it is given one, otherwise inflates a new one. It fills in the "title",
 * "date", "size" and "status" values, shows the size both raw and formatted by formatFileSize, and
 * picks an icon from the title's ending.
 */
package com.syviNia.contentLibrary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class LibraryAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so all adapters share one inflater, and each constructor overwrites it.
     */
    private static LayoutInflater inflater = null;

    public LibraryAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Divides by 1024 at each step and returns the largest unit whose value is strictly above 1,
     * with two decimals. For example, 1536 gives kb 1.5, so "1.50 KB". Exactly 1024 gives kb equal
     * to 1, which falls through to "1024.00 Bytes".
     */
    public static String formatFileSize(long size) {
        double kb = ((double) size / (double) 1024);
        double mb = (kb / (double) 1024);
        double gb = (mb / (double) 1024);
        double tb = (gb / (double) 1024);

        DecimalFormat decimalFormat = null;

        decimalFormat = new DecimalFormat("0.00");
        if (tb > 1)
            return decimalFormat.format(tb).concat(" TB");
        if (gb > 1)
            return decimalFormat.format(gb).concat(" GB");
        if (mb > 1)
            return decimalFormat.format(mb).concat(" MB");
        if (kb > 1)
            return decimalFormat.format(kb).concat(
                    " KB");
        else
            return decimalFormat.format((double) size).concat(" Bytes");

    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the map at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates only when no recycled row is passed in; a recycled row is refilled below.
        if (convertView == null)
            vi = inflater.inflate(R.layout.contentlistitem1, null);
        TextView fileName = (TextView) vi.findViewById(R.id.libfileNamelibrary); // file name
        TextView fileDate = (TextView) vi.findViewById(R.id.libfileDateLibrary); // file date
        TextView fileId = (TextView) vi.findViewById(R.id.libfileIdlibrary); // raw file size
        TextView fileSize = (TextView) vi.findViewById(R.id.libfileSizeLibrary); // formatted file size
        ImageView file_image = (ImageView) vi
                .findViewById(R.id.libfileImageLibrary); // file icon library
        TextView file_status = (TextView) vi.findViewById(R.id.libfilestauslibrary); // file download
        // status
        HashMap<String, String> file = new HashMap<String, String>();
        file = data.get(position);
        // Setting all values in list item
        String strTitle = file.get("title");
        fileName.setText(file.get("title"));
        fileId.setText(file.get("size"));
        fileDate.setText(file.get("date"));
        // "size" must hold a string that Long.parseLong accepts, or getView throws.
        fileSize.setText(formatFileSize(Long.parseLong(file
                .get("size"))));
        file_status.setText(file.get("status"));
        // endsWith is case-sensitive, so "A.PDF" or "b.docx" gets the unknown icon. Only the six
        // lower-case endings listed get their own icon.
        if (strTitle.endsWith(".txt")) {
            file_image.setImageResource(R.drawable.resource_ic_txt);

        } else if (strTitle.endsWith(".pdf")) {

            file_image.setImageResource(R.drawable.resource_ic_pdf);

        } else if (strTitle.endsWith(".xml")) {

            file_image.setImageResource(R.drawable.resource_ic_xml);

        } else if (strTitle.endsWith(".ppt")) {

            file_image.setImageResource(R.drawable.resource_ic_ppt);

        } else if (strTitle.endsWith(".doc")) {

            file_image.setImageResource(R.drawable.resource_ic_doc);

        } else if (strTitle.endsWith(".xls")) {

            file_image.setImageResource(R.drawable.resource_ic_xls);

        } else {

            file_image.setImageResource(R.drawable.resource_ic_unknown);

        }
        return vi;
    }
}
