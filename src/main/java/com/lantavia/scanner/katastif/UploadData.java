/*
 * Holds one queued upload entry, a package name and its integer file flag, as read back from the
 * table.
 */
package com.lantavia.scanner.katastif;

public class UploadData {
		private int isFile;
		private String pkgname;
		
		
		UploadData(String packageName, int isfile)
		{
			this.isFile = isfile;
			this.pkgname = packageName;
		}


		public int getIsFile() {
			return isFile;
		}
		public String getPkgname() {
			return pkgname;
		}


		@Override
		public String toString() {
			return "UploadData [isFile=" + isFile + ", pkgname=" + pkgname
					+ "]";
		}
		
		
		
}
