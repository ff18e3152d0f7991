/*
 * Holds one user's profile and session data as an ORMLite entity stored in table tb_user and keyed
 * by ID. EParse builds an instance from a JSON response stream and reports success or failure
 * through the result code inherited from Entity. copy produces a separate instance, and
 * getBase64Info turns the stored user name and password into an HTTP Basic authorization value.
 * Only fields marked with DatabaseField are persisted, so the names, token, year and term data
 * that EParse fills without that mark exist only in memory.
 */
package com.ralvavia.ephsp.model;

import android.util.Base64;

import com.ralvavia.ephsp.AppException;
import com.ralvavia.ephsp.common.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

@DatabaseTable(tableName = "tb_user")
public class User extends Entity {

	/**
	 * Primary key of tb_user; EParse fills it from the user_id key.
	 */
	@DatabaseField(id = true)
	private String ID = "";
	@DatabaseField
	private int Gender = 0;
	@DatabaseField
	private String StudentNumber = "";
	@DatabaseField
	private String UserName = "";
	/**
	 * Chinese name taken from the user_name object. It has no DatabaseField, so it is empty when a
	 * user is read back from the table, while NickName, which EParse sets to the same value, is
	 * stored.
	 */
	private String UserCNName = "";
	@DatabaseField
	private String UserEName = "";
	@DatabaseField
	private String Password = "";
	@DatabaseField
	private String NickName = "";
	@DatabaseField
	private String Avatar = "";
	@DatabaseField
	private String SchoolID = "";
	@DatabaseField
	private String SchoolChName = "";
	@DatabaseField
	private String SchoolLogo = "";
	@DatabaseField
	private String GradeID = "";
	@DatabaseField
	private String GradeName = "";
	@DatabaseField
	private String ClazzID = "";
	@DatabaseField
	private String ClazzName = "";
	@DatabaseField
	private int CD_ISAutoPassword = 1;
	@DatabaseField
	private int CD_SingedStatus = 0;
	/**
	 * Taken from the response's token key; not persisted, so a user loaded from the table has it
	 * empty.
	 */
	private String CD_EsmartToken = "";
	@DatabaseField
	private String CD_EsmartUserInfo = "";
	/**
	 * Set by EParse to 1 or 2 from user_type and 0 until then; it is kept only in memory.
	 */
	private int user_type = 0;
	private String SchoolEnName = "";

	/**
	 * Year and term values come from the year_id object and the term_id key; none are persisted or
	 * carried over by copy.
	 */
	private String yearid = "";
	private String yearChName = "";
	private String yearEnName = "";

	private String termid = "";

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public int getGender() {
		return Gender;
	}

	public void setGender(int gender) {
		Gender = gender;
	}

	public String getStudentNumber() {
		return StudentNumber;
	}

	public void setStudentNumber(String studentNumber) {
		StudentNumber = studentNumber;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getUserCNName() {
		return UserCNName;
	}

	public void setUserCNName(String userCNName) {
		UserCNName = userCNName;
	}

	public String getUserEName() {
		return UserEName;
	}

	public void setUserEName(String userEName) {
		UserEName = userEName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getAvatar() {
		return Avatar;
	}

	public void setAvatar(String avatar) {
		Avatar = avatar;
	}

	public String getSchoolID() {
		return SchoolID;
	}

	public void setSchoolID(String schoolID) {
		SchoolID = schoolID;
	}

	public String getSchoolChName() {
		return SchoolChName;
	}

	public void setSchoolChName(String schoolName) {
		SchoolChName = schoolName;
	}

	public String getSchoolLogo() {
		return SchoolLogo;
	}

	public void setSchoolLogo(String schoolLogo) {
		SchoolLogo = schoolLogo;
	}

	public String getGradeID() {
		return GradeID;
	}

	public void setGradeID(String gradeID) {
		GradeID = gradeID;
	}

	public String getGradeName() {
		return GradeName;
	}

	public void setGradeName(String gradeName) {
		GradeName = gradeName;
	}

	public String getClazzID() {
		return ClazzID;
	}

	public void setClazzID(String clazzID) {
		ClazzID = clazzID;
	}

	public String getClazzName() {
		return ClazzName;
	}

	public void setClazzName(String clazzName) {
		ClazzName = clazzName;
	}

	public int getCD_ISAutoPassword() {
		return CD_ISAutoPassword;
	}

	public void setCD_ISAutoPassword(int cD_ISAutoPassword) {
		CD_ISAutoPassword = cD_ISAutoPassword;
	}

	public int getCD_SingedStatus() {
		return CD_SingedStatus;
	}

	public void setCD_SingedStatus(int cD_SingedStatus) {
		CD_SingedStatus = cD_SingedStatus;
	}

	public String getCD_EsmartToken() {
		return CD_EsmartToken;
	}

	public void setCD_EsmartToken(String cD_EsmartToken) {
		CD_EsmartToken = cD_EsmartToken;
	}

	public String getCD_EsmartUserInfo() {
		return CD_EsmartUserInfo;
	}

	public void setCD_EsmartUserInfo(String cD_EsmartUserInfo) {
		CD_EsmartUserInfo = cD_EsmartUserInfo;
	}

	public int get_usertype() {
		return user_type;
	}

	public void set_usertype(int usertype_) {
		user_type = usertype_;
	}

	public String getSchoolEnName() {
		return SchoolEnName;
	}

	public void setSchoolEnName(String schoolName) {
		SchoolEnName = schoolName;
	}

	public String get_yearid() {
		return yearid;
	}

	public void set_yearid(String yearid_) {
		yearid = yearid_;
	}

	public String get_yearChName() {
		return yearChName;
	}

	public void set_yearChName(String yearChName_) {
		yearChName = yearChName_;
	}

	public String get_yearEnName() {
		return yearEnName;
	}

	public void set_yearEnName(String yearEnName_) {
		yearEnName = yearEnName_;
	}

	public String get_termid() {
		return termid;
	}

	public void set_termid(String termid_) {
		termid = termid_;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID=").append(ID);
		sb.append(" ,Gender=").append(Gender);
		sb.append(" ,StudentNumber=").append(StudentNumber);
		sb.append(" ,UserName=").append(UserName);
		sb.append(" ,UserCNName=").append(UserCNName);
		sb.append(" ,UserEName=").append(UserEName);
		sb.append(" ,NickName=").append(NickName);
		sb.append(" ,Avatar=").append(Avatar);
		sb.append(" ,SchoolID=").append(SchoolID);
		sb.append(" ,SchoolName=").append(SchoolChName);
		sb.append(" ,SchoolName=").append(SchoolEnName);
		sb.append(" ,SchoolLogo=").append(SchoolLogo);
		sb.append(" ,GradeID=").append(GradeID);
		sb.append(" ,GradeName=").append(GradeName);
		sb.append(" ,ClazzID=").append(ClazzID);
		sb.append(" ,ClazzName=").append(ClazzName);
		sb.append(" ,CD_ISAutoPassword=").append(CD_ISAutoPassword);
		sb.append(" ,CD_SingedStatus=").append(CD_SingedStatus);
		sb.append(" ,CD_EsmartToken=").append(CD_EsmartToken);
		sb.append(" ,CD_EsmartUserInfo=").append(CD_EsmartUserInfo);
		return sb.toString();
	}

	/**
	 * Reads the whole stream as JSON text and, when success_code is 1, fills a new User from the
	 * first element of user_info, then sets result code 0; any other code sets result code 1. Any
	 * exception inside the try, including a missing key or wrong JSON type, is caught and dropped.
	 * The caller then still gets the instance with whichever fields were assigned before the
	 * failure, and no result code is set here.
	 */
	public static User EParse(InputStream pInputStream) throws IOException,
			AppException {
		User temp = new User();

		try {

			String jsonStr = StringUtils.InputStreamToString(pInputStream);
			JSONObject jo = new JSONObject(jsonStr);
			if (jo != null) {

				int resultcode = jo.getInt("success_code");
				if (resultcode == 1) {
					// optJSONArray returns null when user_info is absent, and optJSONObject(0)
					// returns null for an empty array; the next dereference then throws and ends
					// up in the catch block.
					JSONObject jo_item = jo.optJSONArray("user_info")
							.optJSONObject(0);
					temp.ID = jo_item.getString("user_id");
					JSONObject jo_username = jo_item.optJSONObject("user_name");
					temp.UserCNName = jo_username.getString("ch");
					temp.NickName = temp.UserCNName;
					temp.UserEName = jo_username.getString("en");

					// teachers are type 1, everyone else type 2
					temp.user_type = jo_item.getString("user_type").equals(
							"teacher") ? 1 : 2;
					// school_id is an object holding the id plus Chinese and English names, not a
					// plain id; year_id below has the same shape.
					JSONObject jo_school = jo_item.optJSONObject("school_id");
					temp.SchoolID = jo_school.getString("school_id");
					temp.SchoolChName = jo_school.getString("ch");
					temp.SchoolEnName = jo_school.getString("en");

					JSONObject jo_year = jo_item.optJSONObject("year_id");
					temp.yearid = jo_year.getString("year_id");
					temp.yearChName = jo_year.getString("ch");
					temp.yearEnName = jo_year.getString("en");

					temp.termid = jo_item.getString("term_id");
					temp.CD_EsmartToken = jo_item.getString("token");
					
					// Reached only after every required key was read, so a failure above leaves
					// the result code untouched.
					temp.setResultCode(0);
					System.out.println("temp.getResultcode:"
							+ temp.getResultCode());
				} else {
					temp.setResultCode(1);
				}
			}
		} catch (Exception e) {

			e.toString();
		} finally {
			// The stream is closed on every path, so callers must not reuse it; an IOException
			// from close is the only exception that leaves this method.
			pInputStream.close();
		}
		return temp;
	}

	/**
	 * Builds a separate User field by field, turning null strings into empty ones. user_type, the
	 * year fields, termid and the Entity result code are not copied, so the copy has their initial
	 * values, 0 or empty.
	 */
	public User copy() {
		User temp = new User();
		temp.ID = this.ID == null ? "" : new String(this.ID);
		temp.Gender = this.Gender;
		temp.StudentNumber = this.StudentNumber == null ? ""
				: new String(this.StudentNumber);
		temp.UserName = this.UserName == null ? "" : new String(this.UserName);
		temp.UserCNName = this.UserCNName == null ? "" : new String(
				this.UserCNName);
		temp.UserEName = this.UserEName == null ? "" : new String(
				this.UserEName);
		temp.Password = this.Password == null ? "" : new String(this.Password);

		temp.NickName = this.NickName == null ? "" : new String(this.NickName);
		temp.Avatar = this.Avatar == null ? "" : new String(this.Avatar);
		temp.SchoolID = this.SchoolID == null ? "" : new String(this.SchoolID);
		temp.SchoolChName = this.SchoolChName == null ? "" : new String(
				this.SchoolChName);
		temp.SchoolEnName = this.SchoolEnName == null ? "" : new String(
				this.SchoolEnName);
		temp.SchoolLogo = this.SchoolLogo == null ? "" : new String(
				this.SchoolLogo);
		temp.GradeID = this.GradeID == null ? "" : new String(this.GradeID);
		temp.GradeName = this.GradeName == null ? "" : new String(
				this.GradeName);
		temp.ClazzID = this.ClazzID == null ? "" : new String(this.ClazzID);
		temp.ClazzName = this.ClazzName == null ? "" : new String(
				this.ClazzName);

		temp.CD_ISAutoPassword = this.CD_ISAutoPassword;
		temp.CD_SingedStatus = this.CD_SingedStatus;
		temp.CD_EsmartUserInfo = CD_EsmartUserInfo == null ? ""
				: new String(CD_EsmartUserInfo);
		temp.CD_EsmartToken = CD_EsmartToken == null ? "" : new String(
				CD_EsmartToken);

		return temp;
	}

	/**
	 * Returns an HTTP Basic authorization value, or an empty string when the password is empty.
	 * For user name a and password b the text a:b encodes to YTpi, giving Basic YTpi. The user
	 * name is not checked, so an empty name still yields a value.
	 */
	public String getBase64Info() {
		String temp = "";
		if (!StringUtils.isEmpty(getPassword())) {
			// getBytes uses the platform default charset, so non-ASCII names encode according to
			// that charset.
			temp = "Basic " + Base64.encodeToString((getUserName() + ":" + getPassword())
							.getBytes(), Base64.DEFAULT);
			// Base64.DEFAULT ends the output with a newline and wraps long output, which would
			// split a single-line header value, so every CR and LF is removed.
			temp = temp.replace("\n", "").replace("\r", "");
		}
		return temp;
	}
}
