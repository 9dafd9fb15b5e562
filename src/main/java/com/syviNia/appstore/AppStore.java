/*
 * Loads the app-store catalogue from a locally stored JSON settings file and shows it through
 * AppListAdapter1. onCreate shows a progress dialog and starts a background task that reads the
 * file and turns each entry of its "appStore" array into an AppStoreModel. Problems go through
 * handlerMessage to the handler, which shows the text, closes the dialog and finishes the
 * activity. onPostExecute builds the adapter only when no such message was sent, which count and
 * checkCount track.
 */
package com.syviNia.appstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.syviNia.common.WriteLogToFile;
import com.syviNia.common.commonGlobalVariables;
import com.syviNia.mdm.adp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStore extends Activity  {
    private static final String TAG = "DownloadAppStoreList";
    private String appStoreListPath;
    /**
     * Number of error messages sent by handlerMessage during loading.
     */
    int count =0;
    ArrayList<AppStoreModel>appStoreModels;
    /**
     * Starts at -1 so the single increment in onPostExecute brings it to 0, matching count only
     * when no error was reported.
     */
    int checkCount=-1;
    ListView list;
    ArrayList<String> arraylist=new ArrayList<>();
    /**
     * Bundle key under which handlerMessage stores the message text for the handler.
     */
    public static final String KEY_MESSAGE_SERVER = "key_message_server";

    AppListAdapter1 appListAdapter1;
    public static final String KEY_ARRAY_LIST="key_array_list";
    String serverName;
    ProgressDialog progressDialog;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contentlibrarymain);
         list=findViewById(R.id.list123);
        try {
            if (isSDCardPresent()) {
                // Catalogue path: generalSettings.json in the eScanPolicyTask folder under the
                // app's directory path.
                appStoreListPath = commonGlobalVariables.getDirectoryPath(this) + "/eScan/eScanPolicyTask" + File.separator + "generalSettings.json";

                progressDialog = new ProgressDialog(this, R.style.customDialog);
                progressDialog.setMessage(getResources().getString(R.string.please_wait_));
                progressDialog.setTitle(getResources().getString(R.string.fetching_list));


                // Dismissed either by onPostExecute on success or by the handler on an error
                // message.
                progressDialog.show() ;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                commonGlobalVariables.CheckServerCoonection(this);
                
               serverName = prefs.getString("server_name","1111");
                // Reads the file off the UI thread; results come back through onPostExecute and
                // the handler.
                new DownloadFiles().execute(appStoreListPath);

            } else {
                // Without mounted external storage the screen closes at once.
                Toast.makeText(this, R.string.sd_card_is_not_mounted, Toast.LENGTH_SHORT).show();
                finish();
            }


        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("exception - " + e.getMessage(), this);

        } catch (Exception e) {
            e.printStackTrace();
            WriteLogToFile.writeCommunicationLog("exception - " + e.getMessage(), this);

        }




    }
    /**
     * Created with the activity on the main thread, so messages sent from doInBackground are
     * handled on the UI thread, where toasts and dialogs may be used.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {


            String error_msg=msg.getData().getString(KEY_MESSAGE_SERVER);

            // Only arg1 == 1, as set by handlerMessage, is acted on; it ends the screen after
            // showing the text.
            switch (msg.arg1) {
                case 1:
                    Toast.makeText(AppStore.this,error_msg, Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    finish();
                    break;
                default:
                    break;
            }

        }

    };

    class DownloadFiles extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();



        }





        @Override
        protected String doInBackground(String... params) {
            // Checked again in the task, since the state may have changed after onCreate.
            boolean isSDPresent = isSDCardPresent();

            try {

                if (isSDPresent) {
                    String filePath = params[0];
                    File file = new File(filePath);
                    if (file.exists()) {

                        String json = null;
                        try {
                            InputStream is = new FileInputStream(filePath);
                            // Reads the file in one pass, sizing the buffer from available().
                            int size = is.available();
                            byte[] buffer = new byte[size];
                            is.read(buffer);
                            is.close();
                            json = new String(buffer, StandardCharsets.UTF_8);
                        } catch (IOException ex) {
                            Log.e ("Error JSON Reading "," "+ex.getMessage());
                            ex.printStackTrace();
                        }

                        JSONObject jsonObj = new JSONObject(json);
                        // An absent or empty "appStore" array is treated like a missing file: an
                        // error message closes the screen.
                        if (jsonObj.has("appStore")&&jsonObj.getJSONArray("appStore").length()!=0)
                        {
                            JSONArray jsonArrayAppStore =jsonObj.getJSONArray("appStore");

                            readAppStoreListFile(jsonArrayAppStore);
                        }else
                        {
                            handlerMessage(getString(R.string.no_apps_in_appstore));
                        }
                    }else
                    {
                        handlerMessage(getString(R.string.no_apps_in_appstore));

                    }


                } else {

                    handlerMessage(getString(R.string.sd_card_found));
                }
            } catch (Exception e) {

                // Any read or parse failure is logged and its message sent through the handler,
                // which also finishes the activity.
                WriteLogToFile.writeCommunicationLog("exception - " + e.getMessage(), AppStore.this);
                handlerMessage(e.getMessage());
                e.printStackTrace();
            }
            return null;

        }


        /**
         * Runs on the UI thread after doInBackground. With no errors count is 0 and checkCount
         * goes from -1 to 0, so the adapter is built; after one error count is 1, the check fails
         * and the handler closes the screen instead.
         */
        protected void onPostExecute(final String file_url) {

            WriteLogToFile.writeCommunicationLog("On ProgressUpdate", AppStore.this);
            try {
                checkCount++;
                if (checkCount==count) {
            progressDialog.dismiss();
                    appListAdapter1 = new AppListAdapter1(AppStore.this, appStoreModels);
                    list.setAdapter(appListAdapter1);
                }

            } catch (Exception e) {
                e.printStackTrace();
                WriteLogToFile.writeCommunicationLog("Exception -" + e.getMessage(), AppStore.this);
            }
        }

        protected void onProgressUpdate(String... progress) {
                   }
    }
    /**
     * Replaces appStoreModels with a new list built from the array. name, pkg, url, isPlayStore
     * and icon are required, so an entry lacking one throws and is skipped; version and size are
     * set only when present and not JSON null.
     */
    public void readAppStoreListFile(JSONArray jsonArray) {

        appStoreModels =new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = jsonArray.getJSONObject(i);
                        AppStoreModel appStoreModel= new AppStoreModel();
                        appStoreModel.setAppName(object.getString("name"));
                        appStoreModel.setPkgName(object.getString("pkg"));
                        appStoreModel.setAppDownloadUrl(object.getString("url"));
                        appStoreModel.setPlayStore(object.getBoolean("isPlayStore"));
                        appStoreModel.setImage(object.getString("icon"));
                        if (!object.isNull("version")) {
                            appStoreModel.setVersion(object.getString("version"));
                        }
                        if (!object.isNull("size")) {
                            appStoreModel.setSize(object.getString("size"));
                        }

                        appStoreModels.add(appStoreModel);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }



    }



    /**
     * True only when external storage is in the MEDIA_MOUNTED state.
     */
    public boolean isSDCardPresent() {

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * Sends the text to the handler with arg1 = 1 and raises count, which stops onPostExecute from
     * building the adapter.
     */
    public void handlerMessage(String mesg) {
        Log.v(TAG, "handlerMesg -" + mesg);
        count++;

        Message msg = new Message();
        Bundle bundleMsg = new Bundle();
        bundleMsg.putString(KEY_MESSAGE_SERVER, mesg);
        msg.setData(bundleMsg);
        msg.arg1 = 1;
        handler.sendMessage(msg);
        WriteLogToFile.writeCommunicationLog("Exception in downloading - " + mesg,AppStore.this);

    }

    /**
     * Redraws the rows on return, e.g. from the installer, so install and update labels are
     * checked again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (appListAdapter1!=null)
        appListAdapter1.notifyDataSetChanged();
    }


}
