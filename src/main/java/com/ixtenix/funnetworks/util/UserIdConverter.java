package com.ixtenix.funnetworks.util;

import android.content.Context;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserIdConverter {

	/** A one-way, stable uid for a device id: the SHA-1 of the id salted with the app's package name. */
	public static String udidToUid(String udid, Context context) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(
					(context.getPackageName() + ":" + udid).getBytes(StandardCharsets.UTF_8));
			// BigInteger drops leading zero bytes, so %040x pads back to 40 hex chars. Signum 1
			// keeps the value positive.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
