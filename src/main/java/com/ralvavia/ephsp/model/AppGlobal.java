/*
 * Holds the app's shared settings. Static constants cover the package name, design screen sizes,
 * date patterns and storage paths. Instance fields hold values stored at runtime, such as the
 * device ID, measured screen metrics, version name, the current SysRec, audio flags and current
 * IDs. Each instance field starts at a default and changes only through its setter.
 */
package com.ralvavia.ephsp.model;

import android.os.Environment;

import java.io.File;

public class AppGlobal {
	public static final boolean APP_IFTest = true;
	public static final String App_PackageName = "com.ralvavia.ephsp";
	public static final String App_CompanyName = "eph";
	/**
	 * Static and mutable, unlike the constants around it; it is null until some caller assigns it.
	 */
	public static File App_FileDir;;

	public static final int UIDesign_ScreenWidth = 640;
	public static final int UIDesign_ScreenHeight = 960;
	public static final int UIDesign_ScreenWidth_Android = 1024;
	public static final int UIDesign_ScreenHeight_Android = 768;
	/**
	 * Pattern strings in SimpleDateFormat letter syntax; the millisecond pattern puts a colon, not
	 * a dot, before SSS.
	 */
	public static final String DateFormat_Miliseconds = "yyyy-MM-dd HH:mm:ss:SSS";
	public static final String DateFormat_ShortDate = "yyyy-MM-dd";
	public static final String DateFormat_Time = "HH:mm";
	public static final String DateFormat_Minute = "yyyy-MM-dd HH:mm";

	/**
	 * Index 0 is 女 and index 1 is 男.
	 */
	public static final String[] Genders = new String[] { "女", "男" };
	public static final String SD_Default = "/data" + "/"
			+ App_PackageName + "/";

	public static final String SD_Data = "/data";
	public static final String SD_Cache = "/data/data/"
			+ App_PackageName + "/" + "/cache";
	public static final String SD_Temp = "/data/data/"
			+ App_PackageName + "/" + "/temp";
				
	/**
	 * These three paths are computed once, when AppGlobal is first loaded, by putting the external
	 * storage root in front of the relative paths above. A storage root that changes later is not
	 * picked up.
	 */
	public static final String SD_CachePath = Environment
			.getExternalStorageDirectory().toString()
			+ SD_Cache;
	public static final String SD_TempPath = Environment
			.getExternalStorageDirectory().toString()
			+ SD_Temp;
	public static final String SD_AContentPath = Environment
			.getExternalStorageDirectory().toString()
			+ SD_Default;
	/**
	 * A relative path with no leading slash; nothing here joins it to a root.
	 */
	public static final String SD_AContent = "ephspclient/acontents";
	private String DeviceID;
	public String getDeviceID() {
		return DeviceID;
	}

	public void setDeviceID(String deviceID) {
		DeviceID = deviceID;
	}

	/**
	 * Screen metrics start at the Android design size 1024x768, density 1 and 160 dpi until a
	 * caller stores the measured values.
	 */
	private int MyScreenWidth = AppGlobal.UIDesign_ScreenWidth_Android;
	private int MyScreenHeight = AppGlobal.UIDesign_ScreenHeight_Android;
	private float MyDensity = Float.parseFloat("1");

	public int getMyScreenWidth() {
		return MyScreenWidth;
	}

	public void setMyScreenWidth(int pValue) {
		this.MyScreenWidth = pValue;
	}

	public int getMyScreenHeight() {
		return MyScreenHeight;
	}

	public void setMyScreenHeight(int pValue) {
		this.MyScreenHeight = pValue;
	}

	public float getMyDensity() {
		return MyDensity;
	}

	public void setMyDensity(float pValue) {
		this.MyDensity = pValue;
	}

	private int MyDensityDPI = 160;
	public int getMyDensityDPI() {
		return MyDensityDPI;
	}

	public void setMyDensityDPI(int pValue) {
		this.MyDensityDPI = pValue;
	}
	
	private String MyVersionName = "";
	public String getMyVersionName() {
		return MyVersionName;
	}

	public void setMyVersionName(String myVersionName) {
		MyVersionName = myVersionName;
	}
	
	/**
	 * The getter returns this same instance, so changes made through it are seen by every reader
	 * until setMySysRec replaces it.
	 */
	private SysRec MySysRec =new SysRec();
	
	public SysRec getMySysRec() {
		return MySysRec;
	}

	public void setMySysRec(SysRec mySysRec) {
		MySysRec = mySysRec;
	}
	
	private int MyAudioISRec =0;
	public int getMyAudioISRec() {
		return MyAudioISRec ;
	}

	public void setMyAudioISRec(int myAudioISRec) {
		MyAudioISRec= myAudioISRec;
	}
	
	private int MyAudioISPlay =0;
	public int getMyAudioISPlay() {
		return MyAudioISPlay;
	}

	public void setMyAudioISPlay(int myAudioISPlay) {
		MyAudioISPlay = myAudioISPlay;
	}
	
	private int MyActivityID = 0;
	public int getMyActivityID() {
		return MyActivityID;
	}

	public void setMyActivityID(int myActivityID) {
		MyActivityID = myActivityID;
	}
	
	private int AcAssignmentID = 0;
	public int getAcAssignmentID() {
		return AcAssignmentID;
	}

	public void setAcAssignmentID(int AcAssignment) {
		this.AcAssignmentID = AcAssignment;
	}
	
	private int AcContentID = 0;
	public int getAcContentID() {
		return AcContentID;
	}

	public void setAcContentID(int AcContentid) {
		this.AcContentID = AcContentid;
	}
}
