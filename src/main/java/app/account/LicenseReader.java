/*
 * Reads a raw resource line by line into one string, with every line ending in '\n', so text
 * without a final newline gains one. It returns null if a read fails and closes the reader whether
 * or not the read succeeds.
 */
package app.account;

import android.app.Fragment;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseReader extends Fragment {
    public static String readRawResource(
            final Context context,
            int resId) {
        final InputStream inputStream =
                context.getResources().openRawResource(resId);
        final InputStreamReader inputStreamReader =
                new InputStreamReader(inputStream);
        final BufferedReader bufferedReader =
                new BufferedReader(inputStreamReader);
        String line;
        StringBuilder builder = new StringBuilder();

        try {
            while (( line = bufferedReader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (final IOException e) {
            // The finally block below still closes the reader before this null is returned.
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (final IOException ignore) {
            }
        }

        return builder.toString();
    }
}
