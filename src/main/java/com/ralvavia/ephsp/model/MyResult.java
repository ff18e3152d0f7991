/*
 * Wraps the reply of an API call. Parse reads a JSON object in which result_code and
 * result_message are required and other keys are optional, while GlobalDataTime_Parse reads a
 * reply holding only a result array. Both consume and close the stream, and both return whatever
 * they filled before an error.
 */
package com.ralvavia.ephsp.model;

import com.ralvavia.ephsp.AppException;
import com.ralvavia.ephsp.common.StringUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 封装API调用结果Model类
 */
public class MyResult extends Base 
{
	private int ResultCode = -1;
	private String ResultMessage = "";
	
	private String ResultContent = "";
	/**
	 * Stays null unless the reply had a list key, so callers must check it before iterating.
	 */
	private JSONArray ResultList = null;
	
	/**
	 * Filled from the version key and read through getResultJsonVersion; it is separate from
	 * app_version.
	 */
	private int ResultInt=0;
	
	private String DownLoadUrl="";
	
	private int app_version = 0;
	
	public int getResultCode() {		
		return ResultCode;
	}
	public void setResultCode(int resultCode) {
		ResultCode = resultCode;
	}
	public String getResultMessage() {
		return ResultMessage;
	}
	public void setResultMessage(String resultMessage) {
		ResultMessage = resultMessage;
	}
	public String getResultContent() {
		return ResultContent;
	}
	public void setResultContent(String resultContent) {
		ResultContent = resultContent;
	}
	
	public JSONArray getResultJsonArray() {
		return ResultList;
	}
	public void setResultJsonArray(JSONArray resultJsonArray) {
		this.ResultList = resultJsonArray;
	}
	
	public int getResultJsonVersion() {
		return ResultInt;
	}
	public void setResultJsonVersion(int resultJsonInt) {
		this.ResultInt = resultJsonInt;
	}
	
	public String getResultJsonDownLoadUrl() {
		return DownLoadUrl;
	}
	public void setResultJsonDownLoadUrl(String resultJsonString) {
		this.DownLoadUrl = resultJsonString;
	}
	
	public int getResultJsonappVersion() {
		return app_version;
	}
	public void setResultJsonappVersion(int resultJsonInt) {
		this.app_version = resultJsonInt;
	}
	
	public static MyResult Parse(InputStream pInputStream) throws IOException,
			AppException {
		MyResult temp = new MyResult();
		try {
			String jsonStr = StringUtils.InputStreamToString(pInputStream);
			JSONObject jo = new JSONObject(jsonStr);
			temp = new MyResult();
			// A missing result_code or result_message throws into the catch, so the returned
			// object keeps code -1.
			temp.setResultCode(jo.getInt("result_code"));
			temp.setResultMessage(jo.getString("result_message"));
			// Each optional key is copied only when present. A present key with the wrong type
			// makes its getter throw, so keys checked after it are skipped while those before it
			// are kept.
			if(jo.has("result_content"))
			{
				temp.setResultContent(jo.getString("result_content"));
			}	
			if(jo.has("list"))
			{
				temp.setResultJsonArray(jo.getJSONArray("list"));
			}	
			if(jo.has("version"))
			{
				temp.setResultJsonVersion(jo.getInt("version"));
			}	
			if(jo.has("app_version"))
			{
				temp.setResultJsonappVersion(jo.getInt("app_version"));
			}		
			if(jo.has("downloadurl"))
			{
				temp.setResultJsonDownLoadUrl(jo.getString("downloadurl"));
			}	
		} catch (Exception e) {
			return temp;
		} finally {
			pInputStream.close();
		}
		return temp;
	}
	
	//针对接口：GlobalDataTime
	public static MyResult GlobalDataTime_Parse(InputStream pInputStream) throws IOException,
			AppException {
		MyResult temp = new MyResult();
		try {
			String jsonStr = StringUtils.InputStreamToString(pInputStream);
			JSONObject jo = new JSONObject(jsonStr);
		    // optJSONArray yields null when result is absent or is not an array; the branch below
		    // treats that like an empty array.
		    JSONArray jo_result = jo.optJSONArray("result");
			
			temp = new MyResult();
			// A missing or empty array gives code 1 and empty content. Otherwise the first
			// element, read with getString, becomes the content with code 0; for example
			// {"result":["x","y"]} gives content x.
			if(jo_result==null || jo_result.length()<=0)
			{
				temp.setResultContent("");	
				temp.setResultCode(1);
				
			}
			else
			{
				temp.setResultContent(jo_result.getString(0));	
				temp.setResultCode(0);
			}
			
			
		} catch (Exception e) {
			return temp;
		} finally {
			pInputStream.close();
		}
		return temp;
	}
	
	@Override
	public String toString() {
		return String.format(
				"RESULT: CODE:%d,MSG:%s",
				ResultCode, ResultMessage);
	}
	
	/**
	 * True only when ResultCode is exactly 1, so the default -1 and every other code count as
	 * failure.
	 */
	public boolean OK() {
		return (ResultCode ==1);
	}
}
