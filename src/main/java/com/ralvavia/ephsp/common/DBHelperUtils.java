/*
 * Static helpers that read and write User and AContent rows through the ORMLite DAOs that DBHelper
 * provides, plus one that turns an AContent row into JSON for upload. Every method catches its own
 * exceptions and returns null, an empty string or nothing, so callers must check results rather
 * than expect errors. getAContentUploadData builds on getAContent, and deleteUserByUserNamePIsNull
 * builds on getUserByUP.
 */
package com.ralvavia.ephsp.common;

import com.ralvavia.ephsp.model.AContent;
import com.ralvavia.ephsp.model.User;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;

public class DBHelperUtils {
	/**
	 * 活动内容数据
	 * */
	/**
	 * 获取活动内容JSON 数据 用于上传
	 * @param pDBHelper
	 * @param pAContentID
	 * @return
	 */
	public static String getAContentUploadData(DBHelper pDBHelper, int pAContentID){
		// Stays empty unless every step succeeds: if no row matches, getAContent returns null, the
		// getter calls throw, and the silent catch leaves this empty string as the result.
		String temp="";
		try {
			AContent myac=getAContent(pDBHelper, pAContentID);
			JSONObject jo=new JSONObject();
			// These key names set the upload JSON format, with one key per AContent getter, for
			// example getActivityID() to activity_id.
			jo.put("acontent_id", myac.getID());
			jo.put("activity_id", myac.getActivityID());
			jo.put("assignment_id", myac.getAssignmentID());
			jo.put("user_id", myac.getUserID());
			jo.put("ctype", myac.getCType());
			jo.put("content", myac.getContent());
			jo.put("lastupdatetime", myac.getLastUpdateTime());
			temp=jo.toString();
		} catch (Exception e) {
		}	
		return temp;
	}
	/**
	 * 用户
	 */
	/**
	 * 根据ID获取用户
	 * @param pDBHelper
	 * @param pID
	 * @return
	 */
	public static User  getUser(DBHelper pDBHelper, String pID){
		User temp=null;
		try {
			Dao<User, String> userDao = pDBHelper.getUserDao();  
			// queryForFirst returns the first row whose ID column equals pID, or null when none
			// does. A failing DAO call also ends in null.
			temp=userDao.queryBuilder().where().eq("ID", pID).queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;		
	}
	/**
	 * 根据用户名密码获取用户
	 * @param pDBHelper
	 * @param pUserName
	 * @param pPassword
	 * @return
	 */
	public static User  getUserByUP(DBHelper pDBHelper, String pUserName, String pPassword){
		User temp=null;
		try {
			Dao<User, String> userDao = pDBHelper.getUserDao();  
			// UserName and Password must both match exactly. If several rows match, only the first
			// is returned.
			temp=userDao.queryBuilder().where().eq("UserName", pUserName).and().eq("Password", pPassword).queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}
	/**
	 * 根据用户名删除密码为空的用户
	 * @param pDBHelper
	 * @param pUserName
	 */
	public static void deleteUserByUserNamePIsNull(DBHelper pDBHelper, String pUserName){
		try {
			// Reuses getUserByUP with an empty password string, so the row deleted is the first
			// one for this user name whose Password column holds that empty string.
			User du=getUserByUP(pDBHelper, pUserName, ""); 
			Dao<User, String> userDao = pDBHelper.getUserDao();  
			userDao.delete(du);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 用户添加
	 * @param pDBHelper
	 * @param pUser
	 */
	public static void addUser(DBHelper pDBHelper, User pUser){
		try {
			Dao<User, String> userDao = pDBHelper.getUserDao(); 	
			// Failures are only printed, so callers cannot tell whether the insert happened.
			userDao.create(pUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 用户更新
	 * @param pDBHelper
	 * @param pUser 
	 */
	public static void updateUser(DBHelper pDBHelper, User pUser){
		try {
			Dao<User, String> userDao = pDBHelper.getUserDao(); 	
			userDao.update(pUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 活动内容数据
	 */
	/**
	 * 根据ID获取活动内容
	 * @param pDBHelper
	 * @param pID
	 * @return
	 */
	public static AContent  getAContent(DBHelper pDBHelper, int pID){
		AContent temp=null;
		try {
			Dao<AContent, Integer> mydao = pDBHelper.getAContentDao();
			// Finds the row by querying the ID column and returns null when nothing matches.
			temp=mydao.queryBuilder().where().eq("ID", pID).queryForFirst();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;		
	}
	/**
	 * 插入数据
	 * @param pDBHelper
	 * @param pAContent
	 */
	public static void addAContent(DBHelper pDBHelper, AContent pAContent){
		try {
			Dao<AContent, Integer> mydao = pDBHelper.getAContentDao(); 
			mydao.create(pAContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 修改数据
	 * @param pDBHelper
	 * @param pAContent
	 */
	public static void updateYear(DBHelper pDBHelper, AContent pAContent){
		try {
			Dao<AContent, Integer> mydao = pDBHelper.getAContentDao(); 	
			mydao.update(pAContent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取用户对应活动的内容
	 * @param pDBHelper
	 * @param pActivityID 活动ID
	 * @param pUserID 用户ID
	 * @return
	 */
	public static AContent  getAContent(DBHelper pDBHelper, int pActivityID, String pUserID){
		AContent temp=null;
		try {
			Dao<AContent, Integer> mydao = pDBHelper.getAContentDao();
			// Filters on both ActivityID and UserID, so it returns one user's content for one
			// activity. The first match wins if several exist.
			temp=mydao.queryBuilder().where().eq("ActivityID", pActivityID).and().eq("UserID", String.valueOf(pUserID)).queryForFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;		
	}
	
}
