/*
 * Adds the reply state that Parse methods fill: ResultCode starts at -1 and stays there if no
 * reply is parsed, while the message and cache key start empty, not null.
 */
package com.ralvavia.ephsp.model;

public abstract class Entity extends Base {
	private String CacheKey = "";
	private int ResultCode = -1;
	private String ResultMessag = "";

	public String getCacheKey() {
		return CacheKey;
	}

	public void setCacheKey(String cacheKey) {
		CacheKey = cacheKey;
	}

	public int getResultCode() {
		return ResultCode;
	}

	public void setResultCode(int resultCode) {
		ResultCode = resultCode;
	}

	public String getResultMessag() {
		return ResultMessag;
	}

	public void setResultMessag(String resultMessag) {
		ResultMessag = resultMessag;
	}
}
