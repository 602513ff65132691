/*
 * Maps an ISO country code, in any letter case, to its calling code by scanning the app's
 * country_calling_codes array.
 */
package app.support;

import android.content.Context;

import com.talradex.worldmessage.R;

import java.util.Locale;

public class CountryCodes {

    public static String getCallingCode(Context context, String isoCountryCode)
    {
        String[] codes = context.getResources().getStringArray(R.array.country_calling_codes);
        isoCountryCode = isoCountryCode.toUpperCase(Locale.ROOT);

        for (String code : codes)
        {
            //"93,AF"
            String[] pair = code.split(",");
            if (pair[1].equals(isoCountryCode))
                return pair[0];
        }
        // If no entry matches, the result is null rather than an empty string.
        return null;
    }
}
