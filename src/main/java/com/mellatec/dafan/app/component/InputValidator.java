/*
 * Classifies phone numbers and passwords against fixed length and character rules, returning int
 * status codes. Each check method calls a classifier, shows a confirm dialog for each failure
 * status it handles, and passes along the given left and right callbacks. It returns true only for
 * the OK code, so callers use the boolean to decide whether to go on. checkPasswordMatch compares
 * two entries directly rather than through a status code.
 */
package com.mellatec.dafan.app.component;

import android.content.Context;
import android.text.TextUtils;

import ui.dialog.ButtonDialog;
import ui.dialog.Dialogs;
import ui.dialog.MessageDialog;

public class InputValidator {

	public static final String ILLEGAL_CHARS = "{}/\\:*?\"<>";
	public static final int PHONE_LENGTH = 11;
	public static final int PASSWORD_MIN_LENGTH = 6;
	public static final int PASSWORD_MAX_LENGTH = 15;

	public static final int PHONE_OK = 0;
	public static final int PHONE_EMPTY = 1;
	public static final int PHONE_NOT_DIGITS = 2;
	public static final int PHONE_INVALID = 3;
	public static final int PHONE_TOO_LONG = 4;
	public static final int PHONE_TOO_SHORT = 5;

	/**
	 * The input is trimmed before any check, so outer spaces never count toward the length; a null
	 * phone throws at trim. The order is empty, too long, too short, then digits, so the digit
	 * scan only runs at exactly 11 characters. Example: "138 0000 0000" is still 13 characters
	 * after trimming, so it gives PHONE_TOO_LONG, not PHONE_NOT_DIGITS.
	 */
	public static int getPhoneStatus(String phone) {
		int status = PHONE_OK;

		phone = phone.trim();

		if (TextUtils.isEmpty(phone)) {
			status = PHONE_EMPTY;
		} else if (phone.length() > PHONE_LENGTH) {
			status = PHONE_TOO_LONG;
		} else if (phone.length() < PHONE_LENGTH) {
			status = PHONE_TOO_SHORT;
		} else {
			// Only ASCII '0' to '9' pass; the first other character ends the scan. Example:
			// "1380000000a" gives PHONE_NOT_DIGITS.
			for (char c : phone.toCharArray()) {
				if (c < '0' || c > '9') {
					status = PHONE_NOT_DIGITS;
					break;
				}
			}
		}

		return status;
	}

	public static final int PASSWORD_OK = 0;
	public static final int PASSWORD_EMPTY = 1;
	public static final int PASSWORD_TOO_SHORT = 2;
	public static final int PASSWORD_TOO_LONG = 3;

	/**
	 * The password is not trimmed, so spaces count toward its length; null or "" gives
	 * PASSWORD_EMPTY. Lengths 6 to 15 inclusive pass. Example: 5 characters gives
	 * PASSWORD_TOO_SHORT and 16 gives PASSWORD_TOO_LONG.
	 */
	public static int getPasswordStatus(String password) {
		int status = PHONE_OK;

		if (TextUtils.isEmpty(password)) {
			status = PASSWORD_EMPTY;
		} else if (password.length() < PASSWORD_MIN_LENGTH) {
			status = PASSWORD_TOO_SHORT;
		} else if (password.length() > PASSWORD_MAX_LENGTH) {
			status = PASSWORD_TOO_LONG;
		}

		return status;
	}

	/**
	 * No dialog is shown when the phone is valid. The callbacks are only handed to the dialog and
	 * are never called here.
	 */
	public static boolean checkPhone(Context context, String phone,
			ButtonDialog.Callback<MessageDialog> leftCallback,
			ButtonDialog.Callback<MessageDialog> rightCallback) {
		int status = getPhoneStatus(phone);
		if (status == PHONE_EMPTY) {
			Dialogs.showConfirmDialog(context, null, "\u624b\u673a\u53f7\u4e0d\u80fd\u4e3a\u7a7a", leftCallback, rightCallback);
		} else if (status == PHONE_INVALID) {
			Dialogs.showConfirmDialog(context, null, "\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u65e0\u6548", leftCallback, rightCallback);
		} else if (status == PHONE_NOT_DIGITS) {
			Dialogs.showConfirmDialog(context, null,
					"\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u4e2d\u6709\u975e\u6570\u5b57\u5b57\u7b26", leftCallback, rightCallback);
		} else if (status == PHONE_TOO_LONG) {
			Dialogs.showConfirmDialog(context, null,
					"\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u592a\u957f\uff0c\u8bf7\u586b\u519911\u4f4d\u624b\u673a\u53f7",
					leftCallback, rightCallback);
		} else if (status == PHONE_TOO_SHORT) {
			Dialogs.showConfirmDialog(context, null,
					"\u60a8\u586b\u5199\u7684\u624b\u673a\u53f7\u592a\u77ed\uff0c\u8bf7\u586b\u519911\u4f4d\u624b\u673a\u53f7",
					leftCallback, rightCallback);
		}

		return (status == InputValidator.PHONE_OK);
	}

	/**
	 * Same pattern as checkPhone: a dialog is shown only for the three failure codes, and the
	 * return value mirrors PASSWORD_OK.
	 */
	public static boolean checkPassword(Context context, String password,
			ButtonDialog.Callback<MessageDialog> leftCallback,
			ButtonDialog.Callback<MessageDialog> rightCallback) {
		int status = getPasswordStatus(password);
		if (status == PASSWORD_EMPTY) {
			Dialogs.showConfirmDialog(context, null, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", leftCallback, rightCallback);
		} else if (status == PASSWORD_TOO_LONG) {
			Dialogs.showConfirmDialog(context, null, "\u5bc6\u7801\u592a\u957f\uff0c\u5fc5\u987b\u5c0f\u4e8e16\u4f4d", leftCallback, rightCallback);
		} else if (status == PASSWORD_TOO_SHORT) {
			Dialogs.showConfirmDialog(context, null, "\u5bc6\u7801\u592a\u77ed\uff0c\u5fc5\u987b\u5927\u4e8e5\u4f4d", leftCallback, rightCallback);
		}

		return (status == PASSWORD_OK);
	}

	public static boolean checkPasswordMatch(Context context, String password, String confirmPwd,
			ButtonDialog.Callback<MessageDialog> leftCallback,
			ButtonDialog.Callback<MessageDialog> rightCallback) {
		// A null password always fails. A null confirmPwd with a non-null password also fails,
		// because equals(null) is false.
		if (password == null || !password.equals(confirmPwd)) {
			Dialogs.showConfirmDialog(context, null, "\u4e24\u6b21\u8f93\u5165\u5bc6\u7801\u4e0d\u4e00\u81f4", leftCallback, rightCallback);
			return false;
		}

		return true;
	}
}
