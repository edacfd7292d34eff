/*
 * String helpers for ordering versions, reading raw resources with placeholder substitution,
 * reading whole streams, MD5 hex digests, joining and regex-based trimming. Resource substitution
 * passes each line through a LineTransform in processLines, which rebuilds the text with a newline
 * after every line. Both stream readers close the stream they are given.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    // Orders version strings (leading non-digits ignored) from highest to lowest.
    public static final Comparator VERSION_COMPARATOR = new Comparator() {
        @Override
        public final int compare(Object first, Object second) {
            String firstVersion = (String) first;
            String secondVersion = (String) second;
            // Prefixes such as "v" are dropped first. "v2.10" against "2.9" compares [2,10,0,0]
            // with [2,9,0,0] and returns -1, so the higher version sorts first.
            int[] firstParts = parseVersionParts(firstVersion.replaceFirst("^[^0-9]+", ""));
            int[] secondParts = parseVersionParts(secondVersion.replaceFirst("^[^0-9]+", ""));
            // Both arrays always hold four parts, so all four are compared.
            int count = Math.min(firstParts.length, secondParts.length);

            for (int index = 0; index < count; ++index) {
                if (firstParts[index] > secondParts[index]) {
                    return -1;
                }

                if (firstParts[index] < secondParts[index]) {
                    return 1;
                }
            }

            return 0;
        }
    };

    /**
     * Returns a negative number when first is the higher version, the reverse of natural ordering.
     */
    public static int compareVersions(String first, String second) {
        return VERSION_COMPARATOR.compare(first, second);
    }

    // Reads a raw resource, replacing ___key___ placeholders with values from the map.
    public static String readResourceWithReplacements(Context context, int resourceId, HashMap replacements) {
        // The match is lazy, so "___a___ and ___b___" yields the keys a and b rather than one long
        // key.
        final Pattern pattern = Pattern.compile("___(.+?)___");
        InputStream stream = context.getResources().openRawResource(resourceId);
        final HashMap values = replacements;
        return processLines(stream, new LineTransform() {
            @Override
            public final String transform(String line) {
                if (line.indexOf("___") != -1) {
                    Matcher matcher = pattern.matcher(line);

                    while (matcher.find()) {
                        // A key missing from the map leaves its placeholder in the text. replace
                        // swaps every copy of the matched placeholder on the line.
                        String value = (String) values.get(matcher.group(1));
                        if (value != null) {
                            line = line.replace(matcher.group(0), value);
                        }
                    }
                }

                return line;
            }
        });
    }

    public static String readStream(InputStream stream) {
        // \A matches only at the start of input, so the single token is the whole stream; an empty
        // stream yields "".
        Scanner scanner = (new Scanner(stream)).useDelimiter("\\A");
        String content;
        if (scanner.hasNext()) {
            content = scanner.next();
        } else {
            content = "";
        }

        try {
            stream.close();
        } catch (IOException e) {
        }

        return content;
    }

    // Returns the transformed lines read so far; a read error ends the input early.
    private static String processLines(InputStream stream, LineTransform transform) {
        // Uses the platform default charset. readLine strips \n and \r\n endings, and each line
        // gets \n back, so any non-empty result ends with a newline.
        InputStreamReader reader = new InputStreamReader(stream);
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder builder = new StringBuilder();

        try {
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }

                builder.append(transform.transform(line));
                builder.append("\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                reader.close();
                bufferedReader.close();
            } catch (IOException e) {
            }
        }

        return builder.toString();
    }

    public static String md5Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] input = value.getBytes();
            digest.update(input, 0, input.length);
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder(hash.length * 2);
            int length = hash.length;

            for (int index = 0; index < length; ++index) {
                byte b = hash[index];
                // Masking before shifting keeps negative bytes in 0 to 15, so byte -1 gives 'f'
                // and 'f'. The result is always 32 lowercase hex digits.
                builder.append("0123456789abcdef".charAt((b & 240) >> 4));
                builder.append("0123456789abcdef".charAt(b & 15));
            }

            value = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return value;
    }

    public static String join(Collection items, String separator) {
        StringBuilder builder = new StringBuilder();

        // The separator goes only between items: [a, b, c] with ", " gives "a, b, c", and an empty
        // collection gives "".
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (!iterator.hasNext()) {
                break;
            }

            builder.append(separator);
        }

        return builder.toString();
    }

    public static String trimChars(String value, String chars) {
        // chars goes unescaped into a regex character class, so characters such as ], ^, - or \
        // need escaping. With "/", "//a/b//" becomes "a/b".
        String leading = "^[" + chars + "]+";
        String trailing = "[" + chars + "]+$";
        return value.replaceFirst(leading, "").replaceFirst(trailing, "");
    }

    // Reads up to four dot-separated numbers, stopping at the first other character.
    private static int[] parseVersionParts(String version) {
        // Digits build up the current part and a dot moves to the next one; any other character
        // ends parsing, so "1.2beta" gives [1,2,0,0].
        int[] parts = new int[]{0, 0, 0, 0};
        int part = 0;

        for (int index = 0; index < version.length(); ++index) {
            char c = version.charAt(index);
            if (c >= '0' && c <= '9') {
                parts[part] = parts[part] * 10 + Character.getNumericValue(c);
            } else if (c != '.' || ++part >= 4) {
                return parts;
            }
        }

        return parts;
    }

    /**
     * Uses the same character-class rule as trimChars, for the start only.
     */
    public static String trimLeading(String value, String chars) {
        return value.replaceFirst("^[" + chars + "]+", "");
    }

    /**
     * Uses the same character-class rule as trimChars, for the end only.
     */
    public static String trimTrailing(String value, String chars) {
        return value.replaceFirst("[" + chars + "]+$", "");
    }
}
