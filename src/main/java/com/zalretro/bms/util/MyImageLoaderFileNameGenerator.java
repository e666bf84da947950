/*
 * Turns an image URI into a disk-cache file name for Universal Image Loader. The URI's bytes are
 * hashed with MD5, read as a BigInteger, made non-negative and written in base 36.
 */
package com.zalretro.bms.util;

import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.utils.L;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * imageloader磁盘缓存文件名生成器
 * 对图片地址做MD5摘要，取其BigInteger的绝对值并以RADIX进制转成字符串作为文件名
 * */
public class MyImageLoaderFileNameGenerator implements FileNameGenerator {
	
	private static final String HASH_ALGORITHM = "MD5";
	
	private static final int RADIX = 36; // use all alphabat numbers

	@Override
	public String generate(String imageUri) {
		Log.i("aaaa", imageUri);
		byte[] md5 = getMD5(imageUri.getBytes());
		// The 16-byte digest is read as a signed two's-complement number, so a first byte of 0x80
		// or more gives a negative value; abs() keeps a '-' out of the name.
		BigInteger bi = new BigInteger(md5).abs();
		return bi.toString(RADIX);
	}
	
	private byte[] getMD5(byte[] data) {
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
			digest.update(data);
			hash = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			L.e(e);
		}
		return hash;
	}
	
	
	
	

}
