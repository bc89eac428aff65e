package com.jalnetra.scatter;

import android.util.Patterns;

/** What the sign-in and sign-up box accepts as an email address and a password. */
public class CredentialsPolicy {

	public static final int MIN_PASSWORD_LENGTH = 6;

	public static boolean isAcceptableEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static boolean isAcceptablePassword(String password) {
		return password != null && password.length() >= MIN_PASSWORD_LENGTH;
	}
}
