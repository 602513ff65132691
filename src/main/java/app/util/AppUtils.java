/*
 * Static helpers with no state of their own: colouring text, writing PNG thumbnails beside media
 * files, title-casing delimited words, formatting timestamps, showing toasts and rewriting phone
 * numbers. The number helpers use the PhoneNumberUtil and SIM country supplied by the WorldMessage
 * singleton, so that instance must be available when they run.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import com.mikepenz.materialize.R;
import com.talradex.worldmessage.state.WorldMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {
    public static SpannableString highlightPrimary(Context context, String text) {
        SpannableString spString = new SpannableString(text);
        // The span covers the whole string, from 0 to its length, in the primary colour resource
        // of the imported R class.
        spString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.primary)), 0, spString.length(), 0);
        return spString;
    }

    /**
     * Writes the thumbnail next to the video as path plus ".png". An existing file is kept, not
     * regenerated. Returns null when no frame could be extracted or the file could not be written.
     */
    public static File createVideoThumbnail(String path) {
        // Uri.parse(...).getPath() takes either a file URI or a plain path; MINI_KIND asks for the
        // smaller of the platform thumbnail sizes.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(Uri.parse(path).getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        File file = null;
        if (bitmap != null) {
            file = new File(Uri.parse(path).getPath() + ".png");
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No thumbnail rather than a missing or partial one.
                    file.delete();
                    return null;
                }
            }
        }
        return file;
    }

    /**
     * The delimiter is a regular expression passed to String.split; a null input returns null.
     */
    public static String toTitleCase(String s, String delimiter, boolean withSpaces) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        String[] words = s.split(delimiter);

        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(word.substring(0, 1).toUpperCase());
                sb.append(word.substring(1).toLowerCase());
            }
            // A space follows each word while the built text is shorter than the input. For
            // "VIRTUAL_ID" with "_": "Virtual" has 7 of 10 characters and gets a space, then
            // "Virtual Id" reaches 10 and gets none; without spaces the result is "VirtualId".
            if (sb.length() != s.length()) {
                sb.append(" ");
            }
        }
        if (!withSpaces) {
            return sb.toString().replace(" ", "");
        }
        return sb.toString();
    }

    public static String formatTimestamp(Date timestamp) {
        String timestampString = "";
        if (timestamp != null) {
            // A new formatter per call uses the default time zone and gives millisecond precision;
            // a null timestamp yields an empty string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            timestampString = dateFormat.format(timestamp);
        }
        return timestampString;
    }

    public static void showToastResource(Context context, int id, boolean longDuration) {
        // Resolves the string resource and shows it through showToast; longDuration picks
        // LENGTH_LONG over LENGTH_SHORT.
        showToast(context, context.getString(id), longDuration);
    }

    public static void showToast(Context context, String message, boolean longDuration) {
        Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static File createImageThumbnail(String path) {
        // Scales the decoded image to 512x512 and saves it as path plus ".png"; an existing file
        // is reused. Returns null when no bitmap results or the file could not be written.
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(Uri.parse(path).getPath()), 512, 512);
        File file = null;
        // extractThumbnail centre-crops the decoded image to fill 512x512, so the aspect ratio is
        // kept and edges may be cut.
        if (bitmap != null) {
            file = new File(Uri.parse(path).getPath() + ".png");
            if (!file.exists()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    // No thumbnail rather than a missing or partial one.
                    file.delete();
                    return null;
                }
            }
        }
        return file;
    }

    public static String normalizeNumber(String tel) {
        // Normalize number
        String number = tel;
        // Only numbers without a leading plus are parsed, with the SIM country as default region,
        // and rewritten in E.164; on a parse error the input is kept. tel must not be null.
        if (!number.startsWith("+")) {
            try {
                number = WorldMessage.getInstance().getPhoneNumberUtil().format(
                    WorldMessage.getInstance().getPhoneNumberUtil().parse(number, WorldMessage.getInstance().getSimCountry()),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        // Remove anything starting with '@'
        if (number.contains("@")) {
            // For example "+15551234@host" becomes "+15551234".
            number = number.substring(0, number.indexOf("@"));
        }
        // Spaces are removed last, which also covers numbers that already began with a plus and so
        // were not reformatted.
        number = number.replace(" ", "");
        return number;
    }

    public static String toInternationalNumber(String tel) {
        String number = tel;
        // The service code "*1492#" is returned unchanged
        if (!number.equals("*1492#") || number.isEmpty()) {
            try {
                // With no default region only numbers in international form, such as with a
                // leading plus, parse; others fail and are returned unchanged.
                number = WorldMessage.getInstance().getPhoneNumberUtil().format(
                    WorldMessage.getInstance().getPhoneNumberUtil().parse(number, null),
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
            catch (NumberParseException ignored) {}
        }
        return number;
    }
}
