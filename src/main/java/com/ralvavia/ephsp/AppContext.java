/*
 * Holds the state that all screens share and the calls that change it. onCreate opens the
 * database, restores the last signed-in user and the language from AppConfig, and makes sure a
 * client version file exists. Server calls go through post, which sends name-value pairs as a form
 * POST and hands the answer as a stream to the model parsers. Sign-ins then pass through signIn,
 * which saves the user, makes it current and records its id for the next start. The other methods
 * store answer contents, list, size or delete an answer's files, and build file lists for
 * downloading.
 */
package com.ralvavia.ephsp;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvavia.ephsp.common.DBHelper;
import com.ralvavia.ephsp.common.DBHelperUtils;
import com.ralvavia.ephsp.common.MyFile;
import com.ralvavia.ephsp.common.MyUtils;
import com.ralvavia.ephsp.common.downloader.HttpHelper;
import com.ralvavia.ephsp.model.AContent;
import com.ralvavia.ephsp.model.AppGlobal;
import com.ralvavia.ephsp.model.MyResult;
import com.ralvavia.ephsp.model.NetstateReceiver;
import com.ralvavia.ephsp.model.URLs;
import com.ralvavia.ephsp.model.User;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: the signed-in user, the language, the database and the server calls that the
 * screens share.
 */
public class AppContext extends Application {
	/**
	 * Static so that code without this object can reach the database; it is null until onCreate
	 * runs.
	 */
	public static DBHelper DB_HELPER;

	/** Set when another app starts this one with its post data (see LoginActivity). */
	public boolean App_IFCallByOther = false;
	public String App_CallByOther_PostData = "";

	private static final String CONFIG_LANGUAGE = "lan.name";
	private static final String CONFIG_USER = "user.id";

	private AppGlobal myAppGlobal = new AppGlobal();
	private User currentUser = new User();
	private boolean login = false;
	private boolean isLogOutReturn = false;
	private String language = "hk";

	@Override
	public void onCreate() {
		super.onCreate();
		DB_HELPER = new DBHelper(this);
		// MyUtils.checkMyDir and getLocalFilePath build their paths on this folder.
		AppGlobal.App_FileDir = getFilesDir();
		try {
			// If the lookup fails, the version name stays as AppGlobal had it, and getUserAgent
			// and getBrowserInfo report that value.
			myAppGlobal.setMyVersionName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The database must be open before this lookup. If no saved user matches the stored id,
		// the blank User from the field stays current and login stays false.
		User lastUser = DBHelperUtils.getUser(DB_HELPER, AppConfig.getAppConfig(this).get(CONFIG_USER));
		if (lastUser != null) {
			currentUser = lastUser;
		}
		String lan = AppConfig.getAppConfig(this).get(CONFIG_LANGUAGE);
		// An unset language falls back to "hk".
		language = lan.equals("") ? "hk" : lan;
		// The receiver keeps its own copy of the language, so it gets one before it is registered
		// and can receive a broadcast.
		NetstateReceiver.setLang(language);
		registerReceiver(new NetstateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		installStartingClient();
	}

	/**
	 * A fresh install has no web client: it gets one of version 0, so that the first check offers
	 * the server's client.
	 */
	private void installStartingClient() {
		File version = new File(AppGlobal.SD_AContentPath + MyUtils.ClientDir + "ephspclient.txt");
		if (!version.exists()) {
			// On a fresh install the client folder may not exist yet, and FileOutputStream would
			// fail without it. An existing file is never overwritten.
			version.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(version);
				out.write("0|".getBytes("UTF-8"));
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getLanguage() {
		return language;
	}

	public AppGlobal getMyAppGlobal() {
		return myAppGlobal;
	}

	public boolean isLogin() {
		return login;
	}

	public User getCurrentUser() {
		return currentUser;
	}

	public boolean getISLogOutReturn() {
		return isLogOutReturn;
	}

	public void setISLogOutReturn(boolean pValue) {
		isLogOutReturn = pValue;
	}

	public boolean ISNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Having no connectivity service and having no active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getUserAgent() {
		return "EPHSP Android/" + myAppGlobal.getMyVersionName();
	}

	/**
	 * Posts the name and value pairs to the URL and gives the answer as a stream; a server that
	 * can't be reached throws.
	 */
	private InputStream post(String pUrl, String... pNamesAndValues) throws IOException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments alternate name and value, so ("a", "1", "b", "2") gives a=1 and b=2. The count
		// must be even.
		for (int i = 0; i < pNamesAndValues.length; i += 2) {
			params.add(new BasicNameValuePair(pNamesAndValues[i], pNamesAndValues[i + 1]));
		}
		StringBuilder answer = HttpHelper.issueHttpPost(pUrl, params);
		// A null answer becomes an IOException, so callers handle it like any other network
		// failure.
		if (answer == null) {
			throw new IOException("No answer from " + pUrl);
		}
		// The text is turned back into UTF-8 bytes because the MyResult and User parsers read
		// streams.
		return new ByteArrayInputStream(answer.toString().getBytes("UTF-8"));
	}

	public MyResult getEPHSPClient_updata() throws Exception {
		return MyResult.Parse(post(URLs.API_EPHSPClientVersion));
	}

	/**
	 * Signs in with account and password; on success the user, with the stay-signed-in choice, is
	 * saved and becomes the current user.
	 */
	public MyResult apiUserLogin(String pAccount, String pPassword, int pIFSigned) throws Exception {
		User user = User.EParse(post(URLs.EAPI_Login, "account", pAccount, "password", pPassword));
		// Account, password and the stay-signed-in choice are attached only to a successful
		// answer; a failed one goes to signIn as parsed.
		if (user.getResultCode() == 0) {
			user.setUserName(pAccount);
			user.setPassword(pPassword);
			user.setCD_SingedStatus(pIFSigned);
		}
		return signIn(user);
	}

	/**
	 * Signs in the user that another app names by id and token.
	 */
	public MyResult apiUserLoginByID(String pUserID, String pToken, int pIFSigned) throws Exception {
		User user = User.EParse(post(URLs.EAPI_LoginByID, "user_id", pUserID, "token", pToken));
		// Unlike apiUserLogin, the choice is set even on a failed answer, which signIn then
		// ignores.
		user.setCD_SingedStatus(pIFSigned);
		// The answer has no account or password: those saved at an earlier sign-in stay.
		User saved = DBHelperUtils.getUser(DB_HELPER, user.getID());
		if (saved != null) {
			user.setUserName(saved.getUserName());
			user.setPassword(saved.getPassword());
		}
		return signIn(user);
	}

	private MyResult signIn(User pUser) {
		MyResult result = new MyResult();
		// Any nonzero server code is reported as 1, so a code of 3 gives 1 and 0 stays 0.
		result.setResultCode(pUser.getResultCode() == 0 ? 0 : 1);
		if (pUser.getResultCode() == 0) {
			// The user is saved before becoming current. On failure nothing changes, and an
			// earlier sign-in stays as it was.
			saveUser(pUser);
			currentUser = pUser;
			login = true;
			// onCreate looks up this id on the next start to restore the user.
			AppConfig.getAppConfig(this).set(CONFIG_USER, pUser.getID());
		}
		return result;
	}

	private void saveUser(User pUser) {
		// Inserts or updates by user id, so a user is stored once however often they sign in.
		if (DBHelperUtils.getUser(DB_HELPER, pUser.getID()) == null) {
			DBHelperUtils.addUser(DB_HELPER, pUser);
		} else {
			DBHelperUtils.updateUser(DB_HELPER, pUser);
		}
	}

	public MyResult saveUserInfo(String pUserID, String pUserName, String pPassword, int pSignedStatus) {
		// The signed-in user keeps the session's token, type and name, which the database lacks.
		User user = pUserID.equals(currentUser.getID()) ? currentUser : DBHelperUtils.getUser(DB_HELPER, pUserID);
		if (user == null) {
			user = new User();
			user.setID(pUserID);
		}
		user.setUserName(pUserName);
		user.setPassword(pPassword);
		user.setCD_SingedStatus(pSignedStatus);
		// When the id is the current user's, the same object was edited, so currentUser changes as
		// well. The result is always code 0.
		saveUser(user);
		MyResult result = new MyResult();
		result.setResultCode(0);
		return result;
	}

	/**
	 * Sets the app's language: lan 2 is English ("en"), any other Chinese ("hk").
	 */
	public MyResult setLangage(String pUserID, int pLan) {
		// 1, or any value other than 2, gives "hk". The choice is stored for the next start.
		language = pLan == 2 ? "en" : "hk";
		AppConfig.getAppConfig(this).set(CONFIG_LANGUAGE, language);
		MyResult result = new MyResult();
		result.setResultCode(0);
		return result;
	}

	public MyResult saveActivityContent(int pAContentID, int pActivityID, int pAssignmentID, int pUserID, int pCType,
			String pContent, String pLastUpdateTime, String pMarkUserID, int pMarkAContentID) {
		AContent ac = DBHelperUtils.getAContent(DB_HELPER, pAContentID);
		// Inserts or updates by answer id. A new answer takes pAContentID as its id, and both
		// cases then get the same fields.
		boolean isNew = ac == null;
		if (isNew) {
			ac = new AContent();
			ac.setID(pAContentID);
		}
		ac.setActivityID(pActivityID);
		ac.setAssignmentID(pAssignmentID);
		ac.setUserID(pUserID);
		ac.setCType(pCType);
		ac.setContent(pContent);
		ac.setLastUpdateTime(pLastUpdateTime);
		ac.setMakeUserID(pMarkUserID);
		ac.setMakeAcontentID(pMarkAContentID);
		if (isNew) {
			DBHelperUtils.addAContent(DB_HELPER, ac);
		} else {
			DBHelperUtils.updateYear(DB_HELPER, ac);
		}
		MyResult result = new MyResult();
		result.setResultCode(0);
		return result;
	}

	public MyResult apiGetDownLoadFileList(int pAContentID, String pUserID, String pToken) throws Exception {
		return MyResult.Parse(post(URLs.API_DownloadAContent, "acontent_id", String.valueOf(pAContentID),
				"user_id", pUserID, "token", pToken));
	}

	/**
	 * The server's list of the answer's file names, as files to fetch into the answer's folder.
	 */
	public ArrayList<MyFile> FormatAContentFileList(JSONArray pList, int pAContentID, int pActivityID, String pUserID,
			int pUserType) {
		ArrayList<MyFile> temp = new ArrayList<MyFile>();
		// A null list gives an empty list without making the answer's folder.
		if (pList == null) {
			return temp;
		}
		// The folder is made first so that each local path points into an existing folder.
		MyUtils.checkAContentFileDir(pActivityID, pUserID, pUserType, pAContentID);
		String dir = MyUtils.getAContentFileDir(pActivityID, pUserID, pUserType, pAContentID);
		for (int i = 0; i < pList.length(); i++) {
			String name = pList.optString(i);
			MyFile mf = new MyFile();
			// For answer 12 and name a.png, the URL ends in /12/a.png after URLs.DOWN_IP and
			// DOWNLOADFILE_PATH, and the local copy keeps the same name in the answer's folder.
			mf.setUrl(URLs.DOWN_IP + "/" + URLs.DOWNLOADFILE_PATH + "/" + pAContentID + "/" + name);
			mf.setLUrl(dir + "/" + name);
			temp.add(mf);
		}
		return temp;
	}

	/**
	 * The files in the answer's folder, for the upload.
	 */
	public ArrayList<MyFile> getAContentFileList(int pAContentID, int pActivityID, String pUserID, int pUserType) {
		ArrayList<MyFile> temp = new ArrayList<MyFile>();
		File[] files = new File(MyUtils.getAContentFileDir(pActivityID, pUserID, pUserType, pAContentID)).listFiles();
		// listFiles gives null when the folder is missing, which yields an empty list. Subfolders
		// are skipped.
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					MyFile mf = new MyFile();
					mf.setLUrl(f.getPath());
					temp.add(mf);
				}
			}
		}
		return temp;
	}

	public MyResult apiUploadAContent(int pAContentID, String pContent, int pType, String pUserID, String pToken)
			throws Exception {
		return MyResult.Parse(post(URLs.API_UploadAContent, "acontent_id", String.valueOf(pAContentID),
				"content", pContent, "type", String.valueOf(pType), "user_id", pUserID, "token", pToken));
	}

	/**
	 * Bytes of all the user's answer files for the activity.
	 */
	public int getAContentFilesSize(int pActivityID, String pUserID) {
		return (int) sizeOf(new File(MyUtils.getUserAContentDir(pActivityID, pUserID)));
	}

	private long sizeOf(File pFile) {
		File[] files = pFile.listFiles();
		// A path that is a plain file or is missing gives null here, so its own length counts.
		// File.length is 0 for a missing path, so a missing folder totals 0.
		if (files == null) {
			return pFile.length();
		}
		long size = 0;
		for (File f : files) {
			size += sizeOf(f);
		}
		return size;
	}

	/**
	 * Bytes of the drawing data, the content that action 3 saved for the user's answer.
	 */
	public int getAContentDrawSize(int pActivityID, String pUserID) {
		AContent ac = DBHelperUtils.getAContent(DB_HELPER, pActivityID, pUserID);
		if (ac == null || ac.getContent() == null) {
			return 0;
		}
		try {
			// The size is counted in UTF-8 bytes, not characters: "é" counts 2. UTF-8 is always
			// supported, so the character-count fallback is not expected to run.
			return ac.getContent().getBytes("UTF-8").length;
		} catch (IOException e) {
			return ac.getContent().length();
		}
	}

	public MyResult getBrowserInfo() {
		MyResult result = new MyResult();
		try {
			JSONObject jo = new JSONObject();
			jo.put("user_id", currentUser.getID());
			jo.put("user_type", currentUser.get_usertype());
			jo.put("lan", language);
			jo.put("version", myAppGlobal.getMyVersionName());
			jo.put("user_agent", getUserAgent());
			jo.put("screen_width", myAppGlobal.getMyScreenWidth());
			jo.put("screen_height", myAppGlobal.getMyScreenHeight());
			// The network state is sent as 1 or 0 rather than true or false.
			jo.put("network", ISNetworkConnected() ? 1 : 0);
			result.setResultCode(0);
			result.setResultContent(jo.toString());
		} catch (Exception e) {
			// Code 2 marks a failure to build the JSON, with the exception text as the message.
			result.setResultCode(2);
			result.setResultMessage(e.toString());
		}
		return result;
	}

	/**
	 * Deletes the current user's files of the answer.
	 */
	public MyResult RemoveAContentFiles(int pActivityID, int pAContentID, int pUserType) {
		// Only the current user's folder is used. The folder itself stays, and a non-empty
		// subfolder in it is not removed, because File.delete fails on it.
		File[] files = new File(MyUtils.getAContentFileDir(pActivityID, currentUser.getID(), pUserType, pAContentID)).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		MyResult result = new MyResult();
		result.setResultCode(0);
		return result;
	}

	/**
	 * An activity's resource images: pImageName with _1 to _pImageCount before its extension,
	 * fetched from pImageUrl into ephspclient/images/resources/.
	 */
	public ArrayList<MyFile> getAResourceImages(String pImageUrl, String pImageName, int pImageCount) {
		ArrayList<MyFile> temp = new ArrayList<MyFile>();
		// The folder is made even when pImageCount is 0, which gives an empty list.
		new File(AppGlobal.SD_AContentPath + MyUtils.ClientDir + "images/resources").mkdirs();
		for (int i = 1; i <= pImageCount; i++) {
			String name = resourceImageName(pImageName, i);
			MyFile mf = new MyFile();
			mf.setUrl(pImageUrl + "/" + name);
			mf.setLUrl(resourceImagePath(name));
			temp.add(mf);
		}
		return temp;
	}

	public MyResult deleteAResourcesImages(String pImageUrl, String pImageName, int pImageCount) {
		for (int i = 1; i <= pImageCount; i++) {
			// Uses the same names and paths as getAResourceImages, so it removes exactly the files
			// that call listed.
			new File(resourceImagePath(resourceImageName(pImageName, i))).delete();
		}
		MyResult result = new MyResult();
		result.setResultCode(0);
		return result;
	}

	private static String resourceImageName(String pImageName, int pIndex) {
		// The index goes before the last dot: "map.png" with 2 gives "map_2.png", "a.b.png" gives
		// "a.b_2.png", and "map" with no dot gives "map_2".
		int dot = pImageName.lastIndexOf('.');
		return dot < 0 ? pImageName + "_" + pIndex : pImageName.substring(0, dot) + "_" + pIndex + pImageName.substring(dot);
	}

	private static String resourceImagePath(String pName) {
		return AppGlobal.SD_AContentPath + MyUtils.ClientDir + "images/resources/" + pName;
	}
}
