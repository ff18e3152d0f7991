/*
 * A plain mutable holder with no logic: string and int fields that start empty or at 0, except
 * AnswerMode at 4, and change only through setters. AppGlobal keeps one instance and hands it out
 * by reference, so the values one caller sets are what the next caller reads.
 */
package com.ralvavia.ephsp.model;

public class SysRec 
{
	private String MyID = "";
	private int Action = 0;
	private String CallbackFunName = "";
	/**
	 * A String here, while the model classes keep UserID as an int.
	 */
	private String UserID = ""; 
	private int ActivityID = 0; 
	private int AssignmentID = 0; 
	/**
	 * Both limits default to 0 and are only stored; nothing here enforces them.
	 */
	private int ImageMaxSize = 0; 
	private int AudMaxTime = 0; 
	/**
	 * Stored as given; nothing here encodes or decodes it.
	 */
	private String img_base64 = "";
	/**
	 * Typed as Object, so any value fits and callers must cast it back; its accessors are named
	 * getcallback and setWcallback.
	 */
	private Object WCallBack = null;
	private int MediaRec = 0;
	private int MyStat = 0;
	private int AnswerMode = 4;
	private String Answer = "";
	private String FilePath = "";
	
	
	private int IFUseMediaLibrary = 0;
	
	public String getMyID() {
		return MyID;
	}
	public void setMyID(String myID) {
		MyID = myID;
	}
	public int getAction() {
		return Action;
	}
	public void setAction(int action) {
		Action = action;
	}
	
	public String getCallbackFunName() {
		return CallbackFunName;
	}
	public void setCallbackFunName(String callbackFunName) {
		CallbackFunName = callbackFunName;
	}
	
	public String getUserID() {
		return UserID;
	}
	public void setUserID(String userID) {
		UserID = userID;
	}
	public int getActivityID() {
		return ActivityID;
	}
	
	public void setActivityID(int activityID) {
		ActivityID = activityID;
	}
	
	
	public int getAssignmentID() {
		return AssignmentID;
	}
	public void setAssignmentID(int assignmentID) {
		AssignmentID = assignmentID;
	}
	public int getImageMaxSize() {
		return ImageMaxSize;
	}
	public void setImageMaxSize(int imageMaxSize) {
		ImageMaxSize = imageMaxSize;
	}
	public int getAudMaxTime() {
		return AudMaxTime;
	}
	public void setAudMaxTime(int audMaxTime) {
		AudMaxTime = audMaxTime;
	}
	
	public String getimg_base64() {
		return img_base64;
	}
	public void setimg_base64(String base64) {
		img_base64 = base64;
	}
	
	public Object getcallback() {
		return WCallBack;
	}
	public void setWcallback(Object fun) {
		WCallBack = fun;
	}
	
	public int getMediaRec() {
		return MediaRec;
	}
	public void setMediaRec(int mediaRec) {
		MediaRec = mediaRec;
	}
	
	public int getMyStat() {
		return MyStat;
	}
	public void setMyStat(int myStat) {
		MyStat = myStat;
	}
	
	public int getAnswerMode() {
		return AnswerMode;
	}
	public void setAnswerMode(int answerMode) {
		AnswerMode = answerMode;
	}
	
	public String getAnswer() {
		return Answer;
	}
	public void setAnswer(String answer) {
		Answer = answer;
	}
	
	public String getFilePath() {
		return FilePath;
	}
	public void setFilePath(String filePath) {
		FilePath = filePath;
	}
	
	public int getIFUseMediaLibrary() {
		return IFUseMediaLibrary;
	}
	public void setIFUseMediaLibrary(int iFUseMediaLibrary) {
		IFUseMediaLibrary = iFUseMediaLibrary;
	}

	
	
}
