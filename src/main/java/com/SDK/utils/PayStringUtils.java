/*
 * Card-number and amount string helpers: Luhn validation, grouping digits in fours with spaces and
 * stripping them, padding amounts, and a signature comparison that reports a mismatch through
 * ZitoPay.payCallback instead of throwing.
 */
package com.SDK.utils;

import com.SDK.ZitoPay;
import com.SDK.ZitoPayResult;

public final class PayStringUtils {

    // Luhn check: the last digit must match the check digit computed from the rest
    public static boolean isValidCardNumber(String cardNumber) {
        // 'N' means no check digit could be computed, so a payload with non-digits or only spaces
        // fails validation.
        char checkDigit = 'N';
        String payload = cardNumber.substring(0, cardNumber.length() - 1);
        char lastDigit = cardNumber.charAt(cardNumber.length() - 1);
        if (payload != null && payload.trim().length() != 0 && payload.matches("\\d+")) {
            char digits[] = payload.trim().toCharArray();
            int sum = 0;
            int len = digits.length;
            int i = 0;
            for (int index = len - 1; index >= 0; index--) {
                char digit = digits[index];
                int d = digit - 48;
                int psum = d;
                // Every other digit, starting with the one left of the check digit, is doubled and
                // its digits are summed: 7 becomes 14, then 1+4=5.
                if (i % 2 == 0)
                    psum = psum * 2 / 10 + psum * 2 % 10;
                sum += psum;
                i++;
            }

            int mod = sum % 10;
            // The check digit brings the total up to a multiple of ten: a sum of 67 gives mod 7
            // and check digit '3'.
            checkDigit = mod != 0 ? (char) (10 - mod + 48) : '0';
        }
        return checkDigit != 'N' && lastDigit == checkDigit;
    }

    public static String groupBySpaces(String cardNumber) {
        char digits[] = removeSpaces(cardNumber).toCharArray();
        char c[] = new char[digits.length + digits.length / 4 + 1];
        int j = 0;
        for (int i = 0; i < digits.length; i++) {
            if (i % 4 == 0 && i > 0) {
                c[j] = separatorChar;
                j++;
            }
            c[j] = digits[i];
            j++;
        }

        return (new String(c)).trim();
    }

    public static String removeSpaces(String cardNumber) {
        return cardNumber.replace(separator, "");
    }

    public static String ensureTwoDecimals(String money) {
        // Appends only when there is no dot or the dot is the first character: "12" becomes
        // "12.00", while "12.5" stays as it is.
        if (money.indexOf(".") <= 0)
            money = money + ".00";
        return money;
    }

    public static void checkSignature(String signatureFromServer, String signatureToVerify){
        // A mismatch only fires the payment callback with code -11; the method returns normally,
        // so the caller keeps running.
        if(!signatureFromServer.equals(signatureToVerify)){
            ZitoPay.payCallback.done(new ZitoPayResult("FAIL", -11, "FAIL_EXCEPTION", "请求验证签名错误"));
        }
    }

    private static char separatorChar = ' ';
    private static String separator = " ";

}
