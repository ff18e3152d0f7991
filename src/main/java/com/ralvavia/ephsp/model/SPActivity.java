/*
 * Models one tb_activity row: an ID, two int codes and a title. copy() gives an independent
 * instance with the same columns. Parse fills a new User, not an SPActivity, with the reply's
 * resultcode and resultmessage and returns it.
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
 * Activity Model Class
 */
@DatabaseTable(tableName = "tb_activity")
public class SPActivity extends Entity {
	/**
	 * A plain column without id = true, so ORMLite sees no id field for this table.
	 */
	@DatabaseField
	private int ID = 0;
	@DatabaseField
	private int AType = 0;
	@DatabaseField
	private int AStatus = 0;
	@DatabaseField
	private String Title = "";
	
	public int getID() {
		return ID;
	}
	
	public void setID(int iD) {
		ID = iD;
	}
	
	public int getAType() {
		return AType;
	}

	public void setAType(int aType) {
		AType = aType;
	}

	public int getAStatus() {
		return AStatus;
	}

	public void setAStatus(int aStatus) {
		AStatus = aStatus;
	}

	
	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	@Override
	public String toString() {		
		StringBuilder sb = new StringBuilder();
		sb.append("ID=").append(ID);
		sb.append(" ,AType=").append(AType);
		sb.append(" ,AStatus=").append(AStatus);
		sb.append(" ,Title=").append(Title);
		return sb.toString();
	}	

	public static User Parse(InputStream pInputStream) throws IOException,
    	AppException {
		User temp = new User();
		try {
			String jsonStr = StringUtils.InputStreamToString(pInputStream);
			JSONObject jo = new JSONObject(jsonStr);
			// A missing resultcode or resultmessage throws into the catch before either result
			// field is set.
			if (null != jo) {
				int resultcode = jo.getInt("resultcode");
				temp.setResultCode(resultcode);
				temp.setResultMessag(jo.getString("resultmessage"));

				if ((resultcode == 0)
						&& jo.has("user")) {
					jo.optJSONObject("user");
				}
			}
		} catch (Exception e) {
			return temp;
		} finally {
			pInputStream.close();
		}
		return temp;
	}
	
	public SPActivity copy()
	{
		// Needs Title to be non-null, since new String(null) throws; Title starts empty, so only
		// setTitle(null) breaks this. Entity fields are not copied.
		SPActivity temp =new SPActivity();
		temp.ID = ID;
		temp.AType = AType;
		temp.AStatus = AStatus;
		temp.Title = new String(Title);
		return temp;
	}
}
