package com.syviNia.common;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syviNia.mdm.adp.R;

import java.io.File;

/**
 *         this is a custom ui for browse any folder from sdcard
 */
public abstract class FileExplorer extends ListActivity {

    private String givenPath;
    int drawableResource;
    private ImageButton ivTitleRight;
    private TextView tvTitle;
    private ImageButton ibBack;
    public static final String PATH = "path";
    public static final String IMAGE = "image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antivirus_folder_explorer_main);
        Bundle bundle = getIntent().getExtras();
        // Requires extras with PATH; a missing bundle throws here. givenPath is also the root at
        // which back closes the activity.
        givenPath = bundle.getString(PATH);
        drawableResource = bundle.getInt(IMAGE);

        tvTitle = (TextView) findViewById(R.id.txtFolderFileName_main_path);
        ivTitleRight = (ImageButton) findViewById(R.id.imgBtnRightADD);
        ivTitleRight.setBackgroundResource(drawableResource);

        ibBack = (ImageButton) findViewById(R.id.imgBackExplorer);
        getFolderList(givenPath);

        TextView tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        getListView().setEmptyView(tvEmpty);
    }

    /**
     * Subclasses decide what choosing a path means through functionClick.
     */
    @SuppressLint("DefaultLocale")
    private void getFolderList(final String path) {

        final File f = new File(path);
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            // listFiles returns null on I/O or permission errors; an empty array shows the empty
            // view instead of crashing.
            if (files == null) files = new File[0];
            setView(files, f);
        } else {
            // A file path is reported as chosen rather than browsed.
            functionClick(path);

        }

    }

    private class MyCustomAdapter extends ArrayAdapter<File> {

        private LayoutInflater inflator;

        public MyCustomAdapter(Context ctx, int resourceId, File[] objects) {
            super(ctx, resourceId, objects);
            inflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final File f = getItem(position);
            // Rows are recycled, so listeners and icons below are reset on every call.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.antivirus_folder_explorer_row, null);

            }
            ImageView imgLeft = (ImageView) convertView.findViewById(R.id.imgLeftListExplorer);
            ImageButton imgRight = (ImageButton) convertView.findViewById(R.id.imgBtnRightListExplorer);
            TextView text = (TextView) convertView.findViewById(R.id.txtFolderFileNameExplorer);
            text.setText(f.getName());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFolderList(f.getAbsolutePath());
                }
            });

            if (f.isDirectory()) {
                imgLeft.setImageResource(R.drawable.folder);

            } else {
                imgLeft.setImageResource(R.drawable.file);

            }

            imgRight.setBackgroundResource(drawableResource);
            imgRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    functionClick(f.getAbsolutePath());
                }

            });

            return convertView;

        }
    }

    /**
     * Rebinds title, header and back actions to the folder now shown.
     */
    private void setView(final File[] files, final File path) {

        tvTitle.setText(path.getAbsolutePath());

        ivTitleRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                functionClick(path.getAbsolutePath());
            }
        });

        ibBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Case-insensitive compare: at the starting folder back closes, otherwise it moves
                // to the parent even above givenPath if reached differently.
                if (path.getAbsolutePath().equalsIgnoreCase(givenPath)) {
                    finish();
                } else {
                    getFolderList(path.getParent());
                }
            }
        });

        setListAdapter(new MyCustomAdapter(FileExplorer.this, R.layout.antivirus_folder_explorer_row, files));
    }

    public abstract void functionClick(final String path);
}
