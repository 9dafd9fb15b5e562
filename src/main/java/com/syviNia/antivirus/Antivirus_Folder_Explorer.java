package com.syviNia.antivirus;
public class Antivirus_Folder_Explorer extends android.app.Activity {}
