/*
 * Stores string values in the "vg_pref" preferences file. Each entry's name is the SHA-1 digest of
 * the caller's key, and its value is AES-encrypted with a key built from that same string and then
 * Base64-encoded. load, save and remove all derive the entry name with hashKey. load reverses save
 * by decrypting with the same key string. Failures show up as "" from load and false from save and
 * remove.
 */
package com.renralia.vg.integrity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs {
	public static String load(Activity activity, String key)
	{
		String encryptedKey = hashKey(key);
		if (encryptedKey == null) {
			// A hashing failure, a missing entry and a failed decrypt all produce "" in load. The
			// caller cannot tell them apart from a stored empty string.
			return "";
		}
		SharedPreferences prefs = getPrefs(activity);
		String encryptedValue = prefs.getString(encryptedKey, "");
		if (encryptedValue.length() <= 0) {
			return "";
		}
		String value = decrypt(key, encryptedValue);
		if (value == null) {
			value = "";
		}
		return value;
	}
	
	public static boolean save(Activity activity, String key, String value)
	{
		String encryptedKey = hashKey(key);
		// A null value makes getBytes throw inside encrypt, which is caught, so encrypt returns
		// null and save returns false.
		String encryptedValue = encrypt(key, value);
		if ((encryptedKey == null) || (encryptedValue == null)) {
			return false;
		}
		SharedPreferences prefs = getPrefs(activity);
		// commit returns whether the write reached disk.
		return prefs.edit().putString(encryptedKey, encryptedValue).commit();
	}
	
	public static boolean remove(Activity activity, String key)
	{
		String encryptedKey = hashKey(key);
		if (encryptedKey == null) {
			return false;
		}
		SharedPreferences prefs = getPrefs(activity);
		return prefs.edit().remove(encryptedKey).commit();
	}
	
	public static boolean clearAll(Activity activity)
	{
		SharedPreferences prefs = getPrefs(activity);
		// This removes every entry in vg_pref, including any not written by this class.
		return prefs.edit().clear().commit();
	}
	
	@SuppressLint({"TrulyRandom"})
	private static String encrypt(String cryptKey, String data)
	{
		String result = null;
		SecretKey key = buildKey(cryptKey);
		if (key != null) {
			try
			{
				Cipher cipher = Cipher.getInstance(cipherAlgorithm());
				// The "AES" transformation uses the provider's default mode and padding.
				cipher.init(Cipher.ENCRYPT_MODE, key);
				
				byte[] bData = cipher.doFinal(data.getBytes(charsetName()));
				
				// Base64.DEFAULT inserts line breaks. decrypt accepts them.
				result = Base64.encodeToString(bData, Base64.DEFAULT);
			}
			catch (Exception ignore) {}
		}
		return result;
	}
	
	private static String decrypt(String cryptKey, String data)
	{
		String result = null;
		SecretKey key = buildKey(cryptKey);
		if (key != null) {
			try
			{
				Cipher cipher = Cipher.getInstance(cipherAlgorithm());
				cipher.init(Cipher.DECRYPT_MODE, key);
				
				byte[] bData = Base64.decode(data.getBytes(charsetName()), Base64.DEFAULT);
				bData = cipher.doFinal(bData);
				
				// The bytes are turned into a String with the platform default charset, while
				// encrypt used UTF-8.
				result = new String(bData);
			}
			catch (Exception ignore) {}
		}
		return result;
	}
	
	// The key is the UTF-8 bytes of the given string, truncated or zero-padded to 16 bytes
	private static SecretKey buildKey(String data)
	{
		// For example, "abc" gives bytes 61 62 63 followed by 13 zero bytes. Any two keys that
		// share their first 16 UTF-8 bytes get the same 16-byte AES key.
		byte[] wkKey = new byte[16];
		try
		{
			byte[] src = data.getBytes(charsetName());
			int size = wkKey.length;
			int i = 0;
			for (;;)  
			{
				if ((i >= src.length) || (size <= i)) {
					break;
				}
				wkKey[i] = src[i];i++;
			}
			return new SecretKeySpec(wkKey, cipherAlgorithm());
		}
		catch (UnsupportedEncodingException e) {}
		return null;
	}
	
	private static String hashKey(String data)
	{
		String result = null;
		try
		{
			byte[] bin = data.getBytes(charsetName());
			bin = MessageDigest.getInstance(hashAlgorithm()).digest(bin);
			
			// The raw digest bytes are turned into a String with the default charset, and that
			// string becomes the preference name.
			result = new String(bin);
		}
		catch (UnsupportedEncodingException ignore) {}catch (NoSuchAlgorithmException ignore) {}
		return result;
	}
	
	private static SharedPreferences getPrefs(Activity activity)
	{
		return activity.getSharedPreferences("vg_pref", Context.MODE_PRIVATE);
	}
	
	private static String cipherAlgorithm()
	{
		return "AES";
	}
	
	private static String charsetName()
	{
		return "UTF-8";
	}
	
	private static String hashAlgorithm()
	{
		return "SHA-1";
	}
}
