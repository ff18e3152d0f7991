/*
 * Holds two strings, Url and LUrl, both empty by default and reached through plain accessors.
 */
package com.ralvavia.ephsp.common;

public class MyFile {
	private String Url="";
	public String getUrl() {
		return (Url);
	}
	public void setUrl(String pValue) {
		Url = pValue;
	}
	private String LUrl="";
	public String getLUrl() {
		return (LUrl);
	}
	public void setLUrl(String pValue) {
		LUrl = pValue;
	}
	
}
