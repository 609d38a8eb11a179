/*
 * Computes SHA-1 digests of a string, returned either as 40 lowercase hex digits or as Base64, and
 * HMAC-SHA1 signatures returned as Base64. Each method works on its own, using the platform
 * default charset for the input bytes. On failure the digest methods return null, while hmacSHA1
 * returns an empty string.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    private static final String TAG = "Crypt";

    /**
     * sha1 Hex encryption
     *
     * @param src data need to be encrypted
     * @return
     */
    public static String sha1Hex(String src){
        MessageDigest digestSHA1;
        String hashString = null;
        try {
            digestSHA1 = MessageDigest.getInstance("SHA-1");
            digestSHA1.reset();
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on devices with different defaults.
            digestSHA1.update(src.getBytes());
            byte[] hashByte = digestSHA1.digest();
            // BigInteger drops leading zero bytes, so %040x pads back to 40 hex digits; a digest
            // whose first byte is 0x0a still starts with "0a".
            hashString = String.format("%040x", new BigInteger(1, hashByte));
            MLog.v(TAG, "sha-1 format  :" + hashString);
            // getHashHexString builds the same lowercase hex by hand; this log line shows whether
            // it matches the formatted value.
            MLog.v(TAG, "sha-1 conv hex:" + getHashHexString(hashByte));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hashString;
    }
    
    /**
     * hmac sha1 加密
     * @param key
     * @param src
     * @return
     */
    public static String hmacSHA1(String key, String src) {
    	// Starts empty and is returned unchanged if any step throws, including a null key or src.
    	String hash = "";
			try{      
				SecretKeySpec   sk       = new SecretKeySpec(key.getBytes(),
						"HmacSHA1");
				Mac             mac      = Mac.getInstance("HmacSHA1");
				mac.init(sk);
				byte[] result = mac.doFinal(src.getBytes());  
				// NO_WRAP keeps the output on one line; a 20-byte MAC encodes to 28 characters
				// ending in one '='.
				result = Base64.encode(result, Base64.NO_WRAP);
				hash = new String(result).trim();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			return hash;
		}

    /**
     * get hask byte string
     * @param hashByte
     * @return
     */
    private static String getHashHexString(byte[] hashByte){
        StringBuffer sb = new StringBuffer();
        final int cnt = hashByte.length;
        int i;
        for(i=0;i<cnt;i++){
            // The & 0x0F removes sign extension: byte 0xff shifts to -1, and masking gives 15, so
            // it appends "f".
            sb.append(Integer.toHexString((hashByte[i] >> 4) & 0x0F));
            sb.append(Integer.toHexString(hashByte[i] & 0x0F));
        }
        return sb.toString();
    }

    /**
     * 计算sha1值
     * @param src 被加密字符串
     * @return sha1值(base64)
     */
    public static String sha1Base64(String src){
        MessageDigest digestSHA1;
        String base64Str = null;
        try {
            digestSHA1 = MessageDigest.getInstance("SHA-1");
            digestSHA1.reset();
            digestSHA1.update(src.getBytes());
            byte[] hashByte = digestSHA1.digest();
            
            // 20 digest bytes fill 7 Base64 groups, giving 28 characters with one '=' pad.
            byte[] result = Base64.encode(hashByte, Base64.NO_WRAP);
            base64Str = new String(result).trim();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return base64Str;
    }
}
