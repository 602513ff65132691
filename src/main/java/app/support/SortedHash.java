/*
 * hashSorted sorts a copy of the names in String's natural order and joins them before hashing, so
 * the caller's list keeps its order.
 */
package app.support;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Order-independent id for a set of names: the names are sorted, joined with ',' and hashed with
 * SHA-1, giving 40 hex characters. The same members in any order give the same chat thread.
 */
public class SortedHash {

    public static String hashSorted(List<String> names) {
        List<String> sorted = new ArrayList<>();
        for (String name : names) {
            // String.valueOf turns a null entry into the text "null", so it hashes like a name
            // spelled that way.
            sorted.add(String.valueOf(name));
        }
        // Natural order is case-sensitive: ["b", "A"] and ["A", "b"] both join to "A,b".
        Collections.sort(sorted);
        StringBuilder joined = new StringBuilder();
        for (String name : sorted) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(name);
        }
        return Hashing.sha1().hashString(joined.toString(), StandardCharsets.UTF_8).toString();
    }
}
