/*
 * Runs the asset-copy steps of InitializingThread again on its own thread. It makes sure the
 * .eScanWeb folder exists, then rewrites the block images, redirect pages and localized blocker
 * page, leaving categories, preferences and license data untouched.
 */
package com.syviNia.login;

import android.content.Context;
import android.os.Looper;

import com.syviNia.common.commonGlobalVariables;

import java.io.File;

/*-------------------------------------------------------------------------------------------------
 * File Name : Initonupgrade.java
 * Purpose : For the purpose used for Blocker htm updating to Latest on upgrade.
 *-------------------------------------------------------------------------------------------------*/
public class Initonupgrade extends Thread {
	Context ctx;

	public Initonupgrade(Context ctx){
		this.ctx = ctx;
	}
	
	public void run()
	{
		Looper.prepare();
		// The one-argument constructor is enough because the task is never executed and no handler
		// is used.
		InitializingThread objInit = new InitializingThread(this.ctx);
		File dirEscanWebFolder = new File(commonGlobalVariables.getDirectoryPath(this.ctx) +"/.eScanWeb");
		// The folder is created before the copies that write into it.
		if(!dirEscanWebFolder.exists())
			dirEscanWebFolder.mkdir();
		objInit.copyImagesFolder("BlockImages");
		objInit.copyImagesFolderParental("BlockImages");
		objInit.copyRedirectFile();
		objInit.copyRedirectFileChrome();
		objInit.copyBlockerFile();

	}


}
