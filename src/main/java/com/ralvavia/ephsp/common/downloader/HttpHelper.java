/*
 * Fetches text over HTTP and returns the body as a StringBuilder in which each line read is
 * appended with its line break dropped, so "a\nb" comes back as "ab". issueHttpGet(String) goes
 * through getHttpCon, which returns an empty builder rather than null when the request fails.
 * issueHttpconGet returns null unless the status is 200. issueHttpPost form-encodes name-value
 * pairs and sends them with the Apache DefaultHttpClient. Checked I/O errors are caught and logged
 * inside each method rather than passed to callers.
 */
package com.ralvavia.ephsp.common.downloader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper
{
	private static final String TAG = "HttpHelper";
	private static final String CHARSET = "UTF-8";

	/**
	 * A malformed URL or an IOException still yields the builder, empty or holding whatever was
	 * read before the error, so callers see the same result for failure and for an empty body.
	 */
	private static StringBuilder getHttpCon(String urlStr){
		long start = System.currentTimeMillis();
		URL url = null;
		StringBuilder str = new StringBuilder();
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.d(TAG, "create URL Exception");
		}
		
		if(url != null){
			HttpURLConnection conn = null;
            InputStreamReader input = null;
			//打开连接
			try {
				conn = (HttpURLConnection) url.openConnection();
				// Both limits are in milliseconds, so the connect and each read may each wait up
				// to 20 seconds.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);
			    // Asking the server to close the connection fits the disconnect in the finally
			    // block, since the socket is not kept for reuse.
			    conn.setRequestProperty("Connection", "close");
				input = new InputStreamReader(conn.getInputStream());
				BufferedReader buffer = new BufferedReader(input);
				String inputLine = null;
				while((inputLine = buffer.readLine()) != null){
					str.append(inputLine);
				}
				if(str!=null && !"".equals(str.toString())) {
					Log.i(TAG, conn.getResponseMessage()+"Http有内容:"+urlStr+(System.currentTimeMillis()-start));
					Log.i(TAG, conn.getHeaderFields()+"");
					Log.i(TAG, str.toString());
				} else
					Log.i(TAG, conn.getResponseMessage()+"Http没内容:"+urlStr+(System.currentTimeMillis()-start));

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
                // The finally block runs after success and after an IOException, closing the
                // reader before disconnecting the connection.
                try {
                    if(input != null)
                        input.close();
                    System.out.println("Http出错:"+urlStr+(System.currentTimeMillis()-start));
                    conn.disconnect();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}else{
			Log.d(TAG, "Http出错 URL is NULL:"+urlStr);
		}
		return str;
	}

	/**
	 * 使用UrlConnection进行get请求数据
	 */
 	public static StringBuilder issueHttpconGet(String urlHttp) {
		// No timeouts are set here, so the platform defaults apply. Any status other than 200,
		// such as 206 or 404, leaves result null, while a 200 with an empty body returns an empty
		// builder.
		long time = System.currentTimeMillis();
		Log.v(TAG,"httpget use urlconnection");
		URL url;
		StringBuilder result = null;
		try {
			url = new URL(urlHttp);
			Log.v(TAG,"http初始化完毕 "+(System.currentTimeMillis()-time+ ""));
			time = System.currentTimeMillis();

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// getResponseCode is the call that sends the request, and it throws IOException on
			// network failure, which the catch below handles.
			if (conn.getResponseCode() == 200){
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				result = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				Log.v(TAG,result.toString());
			}
			conn.disconnect();
			Log.v(TAG,"http获取数据完毕 "+(System.currentTimeMillis()-time+ ""));

		} catch (MalformedURLException e) {
			Log.e(TAG,"httpget use urlconnection MalformedURLException");
			Log.e(TAG,e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,"httpget use urlconnection IOException");
			Log.e(TAG,e.getLocalizedMessage());
			e.printStackTrace();
		}
		return result;
	}

 	/**
 	 * 使用httpconnection获取url数据
 	 * @param url url链接
 	 */
	public static StringBuilder issueHttpGet(String url)
	{
		Log.v(TAG, "httpget \"" + url + "\"");
		return getHttpCon(url);
	}
	
	/**
	 * Logs the URL and returns null without sending a request; the boolean is not read.
	 */
	public static StringBuilder issueHttpGet(String url, boolean isDownloadLimitedTime){
		Log.v(TAG, "httpget \"" + url + "\"");
		return null;
	}
	
	public static StringBuilder issueHttpPost(String url, List<NameValuePair> params) {
		Log.v(TAG, "httpget \"" + url + "\"");
		
		StringBuilder sb = null;
		StringBuilder result = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		HttpResponse response;
		
		try {	
			// If building the entity or executing the request throws, the request is aborted and
			// null is returned.
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			response = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			Log.e(TAG,"httpget ProtocolException");
			e.printStackTrace();
			httpPost.abort();
			return result;
		} catch (ConnectTimeoutException e) {
			Log.e(TAG,"httpget connect timeout");
			e.printStackTrace();
			httpPost.abort();
			return result;
		}catch (SocketTimeoutException e) {
			Log.e(TAG,"httpget timeout");
			e.printStackTrace();
			httpPost.abort();
			return result;
		}catch (IOException e) {	
			Log.e(TAG,"httpget IOException");
			e.printStackTrace();
			httpPost.abort();
			return result;
		}catch (Exception e) {	
			Log.e(TAG,"httpget UnknowException");
			e.printStackTrace();
			httpPost.abort();
			return result;
		}
		
		try {
			int reponseCode = response.getStatusLine().getStatusCode();
			Log.d(TAG, "httpget response code = " + reponseCode);
			// Both 200 and 206 count as success and the body is read; any other status leaves sb
			// null.
			if (reponseCode == HttpStatus.SC_OK || reponseCode == HttpStatus.SC_PARTIAL_CONTENT)
			{
				sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				String line = null;
				while ((line = reader.readLine()) != null){
					sb.append(line);
				}
				Log.v(TAG, sb.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Shutting down the connection manager after the body has been read releases this client's
		// connections; a new client is built on every call.
		httpClient.getConnectionManager().shutdown();
		// result is null unless the status was 200 or 206, and it is an empty builder if such a
		// response had no body.
		result = sb; // 返回结果
		
		return result;
	}
	
	
}
