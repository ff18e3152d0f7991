/*
 * Decodes a Base64 QR payload by subtracting the characters of a key from it byte by byte, modulo
 * 256. The key is the lowercase hex MD5 of SKEY, repeated to the payload length, and byte2hex and
 * encryptToMD5 produce that key string.
 */
package com.ralvavia.ephsp.common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 二维码解密算法
 *
 */
public class DeCryptQR {
	public static String SKEY = "YOUR_QR_KEY";
	public static String byte2hex(byte b[]) { 
		int len=b.length;
        StringBuffer hs = new StringBuffer();      
        for (int n = 0; n<len; n++) { 
            // Masking with 0xFF turns negative bytes positive, and one-digit results get a leading
            // zero: byte 10 gives "0a" and byte -1 gives "ff".
            String stmp = Integer.toHexString(b[n] & 0xFF); 
            if ( stmp.length()== 1 ) 
               hs =( hs.append("0")).append(stmp); 
            else                 
               hs = hs.append(stmp);       
         }      
        return String.valueOf(hs); 
    }  

	public static String encryptToMD5(String info) {  
        byte[] digesta = null;  
        try {  
	            MessageDigest alga = MessageDigest.getInstance("MD5");  
	            alga.update(info.getBytes());  
	            digesta = alga.digest();  
	       } catch (NoSuchAlgorithmException e) {  
	            e.printStackTrace();  
	       }  
         String rs = byte2hex(digesta);  
         return rs;  
	}  
	
	public static String decrypt(String sdata) {
		String key = encryptToMD5(SKEY);
		byte[] debytes = null;
		try {
			debytes = Base64.decode(sdata.getBytes(), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			// Invalid Base64 gives an empty result instead of an exception.
			return "";
		}
		
		int len = debytes.length; 
		int [] data = new int[len];
		for(int i=0; i<len; i++){
			if (debytes[i] < 0){
				data[i] = debytes[i] + 256;
			}else{
				data[i] = debytes[i];
			}
		}
		int x=0; 
		int l= key.length(); 
		String str=""; 
		String chr=""; 
		for (int i=0; i<len; i++){ 
			if (x == l){
				x = 0; 
			}
			chr += key.substring(x, x+1);
			x++; 
		} 	 
		char[] chrs = chr.toCharArray();
		
		for (int i=0; i<len; i++){ 
			// Wraps below zero: data 5 with key char 'a' (97) gives 5-97+256=164.
			if (data[i] < chrs[i]){
				str += (char)(data[i] - chrs[i] + 256); 
			} else{
				str += (char)(data[i] - chrs[i]);
			} 
		} 
		return str; 
	} 
}
