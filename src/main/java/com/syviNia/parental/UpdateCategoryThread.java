/*
 * Background task that fetches the category list from CustomCturlfsdk, inserts each category id
 * missing from the local Database, and then saves the SDK's cache. The params must be a Context
 * followed by a Handler. The START and END progress values reach that Handler as arg1 of a
 * message. Cancelling stops the loop and sets WebsiteTypeList.isClickable back to true.
 */
package com.syviNia.parental;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.mivelor.sdk.Category;
import com.syviNia.common.Database;
import com.syviNia.common.WriteLogToFile;

import java.util.ArrayList;

public class UpdateCategoryThread extends AsyncTask<Object, Integer, Void>
{

	public static final int START=0;
	public static final int END=1;
	private boolean isCancelled;
	private Context ctx;
	Handler handler;

	@Override
	protected Void doInBackground(Object... params) {

		ctx = (Context) params[0];
		handler = (Handler)params[1];
		publishProgress(START);
		if(isCancelled())return null;

		CustomCturlfsdk urlsdk= new CustomCturlfsdk(ctx,true);
		if(isCancelled())return null;

		ArrayList<Category> integerList = urlsdk.getWebSecCatList();
		Database db = new  Database(ctx);
		db.open();
		for(Category category:integerList){
			if(isCancelled())break;
			int catId = category.getCategory();
			// Ids already stored are left unchanged, so a rerun adds only new categories.
			if(!(db.checkCategoryId(catId))){
				db.insertCategory(catId, category.getName(), category.getDescription());

			}
		}
		db.close();
		urlsdk.isInitialized=false;
		urlsdk.saveWebSecCache();


		return null;
	}


	@Override
	protected void onCancelled() {

		WriteLogToFile.write_general_log("UpdateCategoryThread- cancel", ctx);
		super.onCancelled();
		isCancelled = true;
		WebsiteTypeList.isClickable = true;
	}

	@Override

	protected void onPostExecute(Void result)
	{
		WriteLogToFile.write_general_log("UpdateCategoryThread - post exec", ctx);
		super.onPostExecute(result);
		publishProgress(END);
	}

	@Override
	protected void onPreExecute()
	{
		WriteLogToFile.write_general_log("UpdateCategoryThread- pre exec", ctx);
		super.onPreExecute();
		isCancelled=false;
	}



	@Override
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);

		Message msg = Message.obtain();
		msg.arg1 = values[0];
		handler.sendMessage(msg);

	}




}
