/*
 * Formats byte counts as text in 1024-based B, KB, MB and GB units, with GB as the largest and the
 * default locale's number format; a separate helper plays the system click sound.
 */
package net.mideren.filemanagerlib;

import android.content.Context;
import android.media.AudioManager;

import java.text.DecimalFormat;

public class SizeFormatter {
    public static String formatSize(long bytes) {
        return formatSizeWithDigits(bytes, 0);
    }

    /**
     * digits sets both the minimum and maximum fraction digits, but values under 1024 print as a
     * plain integer and ignore it. Example: 1536 with 1 digit is 1536/1024 = 1.5, giving "1.5 KB".
     */
    public static String formatSizeWithDigits(long bytes, int digits) {
        String ret;

        DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(digits);
        f.setMinimumFractionDigits(digits);

        if (bytes < 1024) {
            ret = String.valueOf(bytes);

            ret += " B";
        } else if (bytes < 1024 * 1024) {
            ret = f.format(bytes / 1024f);
            ret += " KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            ret = f.format(bytes / 1024f / 1024f);
            ret += " MB";
        } else {
            ret = f.format(bytes / 1024f / 1024f / 1024f);
            ret += " GB";
        }

        return ret;
    }

    public static void playClickSound(Context context) {
        AudioManager audioManager;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
    }

    public static String formatSizeWithBytes(long bytes) {
        String ret;

        // Only values under 1024 use zero fraction digits; every larger value gets one digit plus
        // the exact grouped count, e.g. "1.5 KB  (1,536 bytes)" in an English locale.
        if (bytes < 1024) {
            ret = formatSizeWithDigits(bytes, 0);
            ret += "  (" + DecimalFormat.getNumberInstance().format(bytes) + " bytes)";
        } else if (bytes < 1024 * 1024) {
            ret = formatSizeWithDigits(bytes, 1);
            ret += "  (" + DecimalFormat.getNumberInstance().format(bytes) + " bytes)";
        } else if (bytes < 1024 * 1024 * 1024) {
            ret = formatSizeWithDigits(bytes, 1);
            ret += "  (" + DecimalFormat.getNumberInstance().format(bytes) + " bytes)";
        } else {
            ret = formatSizeWithDigits(bytes, 1);
            ret += "  (" + DecimalFormat.getNumberInstance().format(bytes) + " bytes)";
        }

        return ret;
    }
}
