/*
 * Small UI helpers: converting density-independent pixels to pixels and showing a one-button alert
 * dialog with black text.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    public static int dpToPixels(float dp, Context context)
    {
        // 160 dpi is Android's baseline density; for example, 10 dp at 480 dpi gives round(10 × 3)
        // = 30 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static void showOkDialog(Activity activity, String title, String message, Runnable onOk)
    {
        SpannableString titleText = new SpannableString(title);
        titleText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, titleText.length(), 0);

        SpannableString messageText = new SpannableString(message);
        messageText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, messageText.length(), 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleText);
        builder.setMessage(messageText);
        // The dialog cannot be cancelled, so the only way out is the OK button, whose click goes
        // to a DismissListener built with onOk.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DismissListener(onOk));
        builder.show();
    }
}
