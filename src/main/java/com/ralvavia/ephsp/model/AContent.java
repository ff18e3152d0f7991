/*
 * Models one stored answer record. ORMLite maps its fields to the tb_acontent table, and the
 * static Parse builds a record from a JSON server reply read off a stream. Parse first stores the
 * reply's result code and message in the Entity fields, and copies answer fields only when that
 * code is 0, so callers should check getResultCode() before trusting the data. copy() gives an
 * independent instance with the same column values, turning any null string into an empty one.
 */
package com.ralvavia.ephsp.model;

import com.ralvavia.ephsp.AppException;
import com.ralvavia.ephsp.common.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * AContent Model Class
 */
@DatabaseTable(tableName = "tb_acontent")
public class AContent extends Entity {
	/**
	 * Primary key column (id = true); ORMLite locates the row by it on update or delete, and it
	 * stays 0 until Parse or setID supplies one.
	 */
	@DatabaseField(id = true)
	private int ID = 0;
	@DatabaseField
	private int ActivityID = 0;
	@DatabaseField
	private int AssignmentID = 0;;
	@DatabaseField
	private int UserID = 0;
	@DatabaseField
	private String UserCNName = "";
	@DatabaseField
	private String UserENName = "";
	@DatabaseField
	private int CType = 0;
	@DatabaseField
	private int IFExcellent = 0;;
	@DatabaseField
	private int ContentID = 0;
	@DatabaseField
	private String MarkingPath = "";
	@DatabaseField
	private String Content = "";
	@DatabaseField
	private String Thumbnail = "";
	/**
	 * Both timestamps are stored as plain strings, exactly as received; Parse fills only
	 * LastUpdateTime, so CreateTime stays empty on parsed records.
	 */
	@DatabaseField
	private String CreateTime = "";
	@DatabaseField
	private String LastUpdateTime = "";
	
	/**
	 * A String even though UserID is an int; Parse fills it from the mark_user_id key.
	 */
	@DatabaseField
	private String MakeUserID = "";
	@DatabaseField
	private int MakeAContentID = 0;
	
	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		this.ID = iD;
	}

	public int getActivityID() {
		return ActivityID;
	}

	public void setActivityID(int activityID) {
		this.ActivityID = activityID;
	}

	public int getAssignmentID() {
		return AssignmentID;
	}

	public void setAssignmentID(int assignmentID) {
		this.AssignmentID = assignmentID;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		this.UserID = userID;
	}

	public String getUserCNName() {
		return UserCNName;
	}

	public void setUserCNName(String userCNName) {
		this.UserCNName = userCNName;
	}

	public String getUserENName() {
		return UserENName;
	}

	public void setUserENName(String userENName) {
		this.UserENName = userENName;
	}

	public int getCType() {
		return CType;
	}

	public void setCType(int cType) {
		this.CType = cType;
	}

	public int getIFExcellent() {
		return IFExcellent;
	}

	public void setIFExcellent(int iFExcellent) {
		this.IFExcellent = iFExcellent;
	}

	public int getContentID() {
		return ContentID;
	}

	public void setContentID(int contentID) {
		this.ContentID = contentID;
	}

	public String getMarkingPath() {
		return MarkingPath;
	}

	public void setMarkingPath(String markingPath) {
		this.MarkingPath = markingPath;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		this.Content = content;
	}

	public String getThumbnail() {
		return Thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.Thumbnail = thumbnail;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		this.CreateTime = createTime;
	}

	public String getLastUpdateTime() {
		return LastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		LastUpdateTime = lastUpdateTime;
	}
	
	public String getMakeUserID() {
		return MakeUserID;
	}

	public void setMakeUserID(String makeuserid) {
		this.MakeUserID = makeuserid;
	}
	
	public int getMakeAcontentID() {
		return MakeAContentID;
	}

	public void setMakeAcontentID(int makeacontentid) {
		this.MakeAContentID = makeacontentid;
	}

	/**
	 * One debug line listing every column in declaration order; a null string field prints as the
	 * text null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID=").append(ID);
		sb.append(" ,ActivityID=").append(ActivityID);
		sb.append(" ,AssignmentID=").append(AssignmentID);
		sb.append(" ,UserID=").append(UserID);
		sb.append(" ,UserCNName=").append(UserCNName);
		sb.append(" ,UserENName=").append(UserENName);
		sb.append(" ,CType=").append(CType);
		sb.append(" ,IFExcellent=").append(IFExcellent);
		sb.append(" ,ContentID=").append(ContentID);
		sb.append(" ,MarkingPath=").append(MarkingPath);
		sb.append(" ,Content=").append(Content);
		sb.append(" ,Thumbnail=").append(Thumbnail);
		sb.append(" ,CreateTime=").append(CreateTime);
		sb.append(" ,LastUpdateTime=").append(LastUpdateTime);
		sb.append(" ,MakeUserID=").append(MakeUserID);
		sb.append(" ,MakeAContentID=").append(MakeAContentID);
		return sb.toString();
	}
	
	/**
	 * Consumes the stream and always closes it, even on failure. The new object starts with
	 * ResultCode -1 from Entity. Any exception is swallowed and the object is returned as filled
	 * so far, so a reply that fails before resultcode is read leaves the code at -1.
	 */
	public static AContent Parse(InputStream pInputStream) throws IOException,
		AppException {
		AContent temp = new AContent();
		try {
			String jsonStr = StringUtils.InputStreamToString(pInputStream);
			JSONObject jo = new JSONObject(jsonStr);
			if (null != jo) {
				// getInt and getString throw when resultcode or resultmessage is missing or has
				// the wrong type, which lands in the catch with the code still -1.
				int resultcode = jo.getInt("resultcode");
				temp.setResultCode(resultcode);
				temp.setResultMessag(jo.getString("resultmessage"));

				if ((resultcode == 0)
						&& jo.has("acontent")) {
					// the keys that the page and the upload use for an answer
					JSONObject ac = jo.optJSONObject("acontent");
					// The opt getters do not throw for absent keys: a missing int becomes 0 and a
					// missing string becomes empty, so a partial acontent object still yields a
					// record. If acontent is present but is not an object, ac is null and this
					// first optInt throws into the catch. Columns not read here, such as the user
					// names, ContentID and Thumbnail, keep their defaults.
					temp.ID = ac.optInt("acontent_id");
					temp.ActivityID = ac.optInt("activity_id");
					temp.AssignmentID = ac.optInt("assignment_id");
					temp.UserID = ac.optInt("user_id");
					temp.CType = ac.optInt("ctype");
					temp.Content = ac.optString("content");
					temp.LastUpdateTime = ac.optString("lastupdatetime");
					temp.MakeUserID = ac.optString("mark_user_id");
					temp.MakeAContentID = ac.optInt("mark_acontent_id");
				}
			}
		} catch (Exception e) {
			return temp;
		} finally {
			pInputStream.close();
		}
		return temp;
	}
	
	public AContent copy() {
		// Ints are copied by value and each string is rebuilt with new String, with null mapped to
		// "", so the copy never holds a null string. The Entity fields (cache key, result code,
		// message) are not carried over and stay at their defaults.
		AContent temp = new AContent();
		temp.ID = ID;
		temp.ActivityID = ActivityID;
		temp.AssignmentID = AssignmentID;
		temp.UserID = UserID;
		temp.UserCNName = UserCNName == null ? "" : new String(UserCNName);
		temp.UserENName = UserENName == null ? "" : new String(UserENName);
		temp.CType = CType;
		temp.IFExcellent = IFExcellent;
		temp.ContentID = ContentID;
		temp.MarkingPath = MarkingPath == null ? "" : new String(MarkingPath);
		temp.Content = Content == null ? "" : new String(Content);
		temp.Thumbnail = Thumbnail == null ? "" : new String(Thumbnail);
		temp.CreateTime = CreateTime == null ? "" : new String(CreateTime);
		temp.LastUpdateTime = LastUpdateTime == null ? "" : new String(LastUpdateTime);
		temp.MakeUserID = MakeUserID == null ? "" : new String(MakeUserID);
		temp.MakeAContentID = MakeAContentID;
		return temp;
	}
}
