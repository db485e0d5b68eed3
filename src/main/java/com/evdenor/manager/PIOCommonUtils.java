package com.evdenor.manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

final class PIOCommonUtils {

    private PIOCommonUtils() {
    }

    /**
     * The callers' patterns write the zone offset as ZZZZZ, which means "+00:00" on Android but
     * "+0000" on other JVMs. XXX gives and reads the colon form (and "Z") on both, which SQLite's
     * datetime() reads too.
     */
    private static SimpleDateFormat getFormat(String format) {
        return new SimpleDateFormat(format.replace("ZZZZZ", "XXX"), Locale.US);
    }

    static Date getDate(String date, String format) throws ParseException {
        if (date == null) {
            throw new ParseException("No date", 0);
        }
        return getFormat(format).parse(date);
    }

    static String getDateAsString(Date date, String format) {
        return getFormat(format).format(date);
    }

    static String getDateAsUTCString(Date date, String format) {
        SimpleDateFormat dateFormat = getFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    static String getCurrentDateStr(String format) {
        return getDateAsString(new Date(), format);
    }

    static String getCurrentDateAsISO8601Str() {
        return getDateAsUTCString(new Date(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    // The whole units from the first date to the second; 0 when either is missing.
    static long getDateInterval(Date from, Date to, TimeUnit unit) {
        if (from == null || to == null) {
            return 0;
        }
        return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }

    static int compareTimestamp(Date first, Date second) {
        return first.compareTo(second);
    }

    static Map<String, String> jsonToMap(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.getString(key));
        }
        return map;
    }

    // Unlike JSONObject.optString, a missing or null value gives null, not "".
    static String optString(JSONObject json, String key) {
        return optString(json, key, null);
    }

    static String optString(JSONObject json, String key, String defaultValue) {
        if (json.isNull(key)) {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }
}
