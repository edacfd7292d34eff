/*
 * Reads cache, date and content headers from a map whose values are lists of strings, looked up by
 * exact header name. Date parsing and formatting each use one SimpleDateFormat per thread, because
 * that class keeps mutable state and cannot be shared across threads. Content-Type values are
 * split on ';' and '=' to separate the MIME type from its single parameter.
 */
package unnamed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpDateUtils {
    private static Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");
    private static ThreadLocal PARSE_FORMAT = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            // The z field takes the time zone from the header text itself.
            return new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH':'mm':'ss' 'z", Locale.US);
        }
    };
    private static ThreadLocal FORMAT = new ThreadLocal() {
        @Override
        protected final Object initialValue() {
            // The suffix is the literal text GMT, so the zone is fixed to GMT to keep the time
            // fields consistent with it.
            SimpleDateFormat format = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH':'mm':'ss' GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    };

    public static int parseMaxAge(Map headers) {
        // Stays 0 when the header is absent or has no max-age. With several values, the last one
        // that parses wins: "no-cache" followed by "max-age=60" gives 60.
        int maxAge = 0;
        List values = (List) headers.get("Cache-Control");
        if (values != null) {
            for (Object value : values) {
                String header = (String) value;
                Matcher matcher = MAX_AGE_PATTERN.matcher(header);
                if (matcher.find()) {
                    try {
                        maxAge = Integer.valueOf(matcher.group(1));
                    } catch (NumberFormatException e) {
                        Logger.warn("KurogoConnection", "Invalid max-age header " + header);
                    }
                }
            }
        }

        return maxAge;
    }

    public static String stripParams(String contentType) {
        if (contentType != null) {
            // "text/html; charset=UTF-8" yields "text/html". When the split gives a null type,
            // which happens with two or more ';', the input comes back unchanged.
            String mimeType = splitContentType(contentType)[0];
            if (mimeType != null) {
                contentType = mimeType;
            }
        }

        return contentType;
    }

    public static String formatDate(Date date) {
        return ((SimpleDateFormat) FORMAT.get()).format(date);
    }

    public static Date parseDateHeader(String name, Map headers) {
        List values = (List) headers.get(name);
        // Only the first value is used; a missing header, an empty list or unparsable text yields
        // null.
        if (values != null && values.size() > 0) {
            String value = (String) values.get(0);

            try {
                Date date = ((SimpleDateFormat) PARSE_FORMAT.get()).parse(value);
                return date;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static String getContentType(Map headers) {
        String contentType;
        List values = (List) headers.get("Content-Type");
        if (values != null && values.size() > 0) {
            contentType = (String) values.get(0);
            return contentType;
        } else {
            contentType = null;
            return contentType;
        }
    }

    // Splits "type; key=value" into the type and the parameter value.
    public static String[] splitContentType(String contentType) {
        String[] parts = contentType.split(";");
        String[] result = new String[2];
        // A parameter is read only with exactly one ';': "text/html; charset=UTF-8" gives
        // ["text/html", "UTF-8"], while more than one ';' leaves both slots null.
        if (parts.length == 2) {
            result[0] = parts[0].trim();
            String[] param = parts[1].split("=");
            if (param.length == 2) {
                result[1] = param[1].trim();
            }
        } else if (parts.length == 1) {
            // With no ';', the whole input is kept as the type, untrimmed, and the parameter stays
            // null.
            result[0] = contentType;
        }

        return result;
    }

    public static String getContentEncoding(Map headers) {
        String encoding;
        List values = (List) headers.get("Content-Encoding");
        if (values != null && values.size() > 0) {
            encoding = (String) values.get(0);
            return encoding;
        } else {
            encoding = null;
            return encoding;
        }
    }
}
