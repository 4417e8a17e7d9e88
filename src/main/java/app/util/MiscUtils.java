/*
 * Static helpers with no shared state: pixel and screen measures from an Android Context,
 * Chinese-style date formatting and multi-pattern date parsing, a Gson factory, an MD5 hex digest,
 * GZIP-to-text decoding and pulling the first number out of free text. Each method stands alone.
 * Several of them turn failures into null or an empty string instead of throwing, so callers must
 * check those returns.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.time.DateUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

public class MiscUtils {
    public static int dpToPx(Context c, int dp) {
        // Density is the number of pixels per dp on this screen, for example 2.75.
        float ratio = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.0, so 28 px.
        return (int) (dp * ratio + 0.5F);
    }

    public static String formatDate(long date) {
        Date lateDate = new Date(date);
        // The Calendar uses the default time zone, so midnight is judged in local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(lateDate);
        SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINESE);
        SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINESE);
        // Check if the time is set to 00:00:00
        if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0) {
            return dateOnlyFormat.format(lateDate);
        } else {
            return fullFormat.format(lateDate);
        }
    }

    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        // With this policy, JSON numbers read into Object or Map values become lazily parsed
        // numbers instead of Double, so an integer such as 5 stays 5 rather than turning into 5.0.
        builder.setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER);
        return builder.create();
    }

    public static String md5(String string) {
        if (string == null) {
            // A null input yields an empty string instead of a digest.
            return "";
        } else {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return "";
            }
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on that charset.
            byte[] bs = digest.digest(string.getBytes());
            StringBuilder hexString = new StringBuilder();
            for (byte b : bs) {
                // Masking with 0xFF maps the signed byte to 0–255. Single-digit results are
                // left-padded with "0", so each byte adds exactly two hex characters and the
                // result is 32 characters long.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }
            return hexString.toString();
        }
    }

    public static int getScreenHeight(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context mContext) {
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static String gunzip(byte[] compressedBytes) {
        StringBuilder decompressedString = new StringBuilder();
        // The try-with-resources block closes all four streams in reverse order when it exits,
        // whether or not decoding throws.
        try (ByteArrayInputStream byteInputStream = new ByteArrayInputStream(compressedBytes);
                GZIPInputStream gzipInputStream = new GZIPInputStream(byteInputStream);
                InputStreamReader inputStreamReader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            // readLine strips line terminators, so the decoded lines are joined with no separators
            // between them.
            while ((line = reader.readLine()) != null) {
                decompressedString.append(line);
            }
            return decompressedString.toString();
        } catch (IOException e) {
            // Corrupt or non-GZIP input ends up here, and the method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    public static Double parseFirstNumber(String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        // The pattern accepts digits with an optional fractional part but no sign or exponent, so
        // "-3" yields 3.0.
        Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
        // Commas are removed first so that grouped thousands parse as one number: "1,234.5 kg"
        // becomes "1234.5 kg" and returns 1234.5.
        Matcher matcher = pattern.matcher(input.replace(",", ""));

        if (matcher.find()) {
            String numberStr = matcher.group();
            return Double.parseDouble(numberStr);
        }

        return null;
    }

    public static java.util.Date parseDate(String dateStr) {
        try {
            // The patterns are tried in the listed order and the first one that parses wins.
            // Slash-separated day and month pairs are therefore read month-first by MM/dd/yyyy
            // before dd/MM/yyyy is tried.
            return DateUtils.parseDate(dateStr, "yyyy年MM月dd日 HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
                    "yyyy年MM月dd日 HH:mm",
                    "yyyy-MM-dd HH:mm",
                    "yyyy年MM月dd日",
                    "yyyy-MM-dd",
                    "MM/dd/yyyy",
                    "dd/MM/yyyy",
                    "yyyy/MM/dd",
                    "MM-dd-yyyy");
        } catch (Exception e) {
            // Any failure returns null, including a null input or text that matches none of the
            // patterns.
            return null;
        }
    }

}
