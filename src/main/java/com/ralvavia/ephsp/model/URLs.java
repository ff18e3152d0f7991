/*
 * Server endpoints as string constants built by joining a scheme, host, path and action segments,
 * plus a small object holding objKey, objId and objType. Private helpers cut an id or a key out of
 * the text that follows a marker, and prefix a scheme onto a bare path.
 */
package com.ralvavia.ephsp.model;

import com.ralvavia.ephsp.common.StringUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * app常量定义
 */
public class URLs {

	// download
	public static final String DOWN_IP = "http://" + URLs.IP + "/ephss1.2";
	//上传文件目录前缀
	public static final String DOWNLOADFILE_PATH = "assets/uploads/acontents";
	public static final String UPDATE_VERSION = "http://test.com/cfg/MobileAppVersion.xml";
	// main url
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";

	public static final String IP = "app.example";
	public static final String HOST = IP + "/ephss1.2/index.php";
	/**
	 * URL_SPLITTER is also declared below, and the same constant rule makes this work; the API
	 * constants then append segments such as Activities/upload_zipfile.
	 */
	public static final String URL_API_HOST = HTTP + HOST + URLs.URL_SPLITTER;
	public static final String EIP = "auth.example";
	public static final String EHOST = EIP + "/api/3";
	public static final String EURL_API_HOST = HTTP + EHOST + URLs.URL_SPLITTER;
	

	public static final String URL_SPLITTER = "/";
	public static final String URL_UNDERLINE = "_";
	
	public static final String API_Uploadfiles = URL_API_HOST + "Activities" +URL_SPLITTER+"upload_zipfile";
	public static final String API_UploadAContent = URL_API_HOST + "Activities" +URL_SPLITTER+"upload_acontent";
	public static final String API_DownloadAContent = URL_API_HOST + "AContents" +URL_SPLITTER+"getAContentFileList";
	public static final String API_EPHSPClientVersion = URL_API_HOST + "Apis" +URL_SPLITTER+"get_ephspclientupdateinfo";//eph sp client version
	/**
	 * The literal {0} stays in the string as a placeholder for callers to fill.
	 */
	public static final String API_AutoLogin = URL_API_HOST + "Users" +URL_SPLITTER+"autoLogin"+URL_SPLITTER+"{0}";
	public static final String API_EPHHome = URL_API_HOST + "Activities" +URL_SPLITTER+"index";
	public static final String EAPI_Login = EURL_API_HOST +"/index.php/"+ "inter/esmart_login";
	public static final String EAPI_LoginByID = EURL_API_HOST +"/index.php/"+ "ephsp/ephsp_get_userinfo";
	
	private String objKey;
	private int objId;
	private int objType;

	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getObjKey() {
		return objKey;
	}

	public void setObjKey(String objKey) {
		this.objKey = objKey;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	public URLs() {
		objKey = "";
	}

	private static final String parseObjId(String path, String url_type) {
		// Takes the text after url_type up to the next slash: path a/user/42/edit with url_type
		// user/ yields 42, and a remainder with no slash is returned whole.
		int p = path.indexOf(url_type) + url_type.length();
		String str = path.substring(p);
		String objId = str;
		if (str.contains(URL_SPLITTER))
			objId = str.split(URL_SPLITTER)[0];
		return objId;
	}

	private static final String parseObjKey(String path, String url_type) {
		// Decodes first, then keeps the text before any query: tag/java%20io?x=1 with url_type
		// tag/ gives java io. The ? is escaped because split takes a regex.
		String s = URLDecoder.decode(path);

		int p = s.indexOf(url_type) + url_type.length();
		String str = s.substring(p);
		String objKey = str;
		if (str.contains("?"))
			objKey = str.split("\\?")[0];
		return objKey;
	}

	private static final String formatURL(String path) {
		String retStr = path;
		if (!path.startsWith(HTTP) && !path.startsWith(HTTPS))
			retStr = HTTP + URLEncoder.encode(path);
		return retStr;
	}

	public static final URLs parseURL(String path) {
		if (StringUtils.isEmpty(path))
			return null;

		formatURL(path);
	
		URLs ls = null;

		return ls;
	}

}
