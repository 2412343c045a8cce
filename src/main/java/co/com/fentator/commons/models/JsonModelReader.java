/*
 * Turns a JSON stream into nested Java values: arrays become lists, objects become maps or
 * reflected model instances, and strings may become Calendar or Date values. parseValue tries each
 * reader in turn and relies on JsonReader rejecting a mismatched token, with an
 * IllegalStateException, without consuming it. One registry map is shared through the whole parse,
 * so a "registry" object read earlier can supply class aliases and values for later "object-type"
 * and "registry-ref" properties. Only classes whose names start with one of the MODEL_PACKAGES
 * prefixes can be created.
 */
package co.com.fentator.commons.models;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;

import co.com.fentator.commons.reflect.ReflectionHelper;
import co.com.fentator.commons.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON models, creating objects of the class named in "object-type" when present; only
 * classes of the model packages below may be named.
 */
public class JsonModelReader extends RemoteModelManager {
    private static final String TAG = "JsonModelManager";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Prefixes include the trailing dot, so only classes inside these packages or their
     * subpackages match.
     */
    private static final String[] MODEL_PACKAGES = {"com.fentator.contentExtractor.", "co.com.fentator.commons.polls."};

    public JsonModelReader(Context context, String folder, String assetName) throws IOException {
        super(context, folder, assetName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object parse(InputStream data) throws IOException {
        final JsonReader reader = new JsonReader(new InputStreamReader(data));
        try {
            // A fresh registry per call means aliases never carry over from one parsed document to
            // the next.
            return parseValue(reader, new LinkedHashMap());
        } finally {
            reader.close();
        }
    }

    private static Object parseValue(JsonReader reader, Map<String, Object> registry) throws IOException {
        try {
            // try array first, then object, boolean, null, dates and finally plain string
            return parseArray(reader, registry);
        } catch(IllegalStateException e) {
            LogUtils.debug(TAG, "Could not read as objects array");
        }

        try {
            return parseObject(reader, registry);
        } catch(IllegalStateException e) {
            LogUtils.debug(TAG, "Could not read as object");
        }

        try {
            return reader.nextBoolean();
        } catch(Exception e) {
            LogUtils.debug(TAG, "Could not read as boolean");
        }

        // Numbers never reach this point as numbers: nextString below accepts number tokens and
        // returns their text, so a value like 42 comes back as the string "42" unless it matches a
        // date pattern.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }

        String data = reader.nextString();
        try {
            Calendar calendar = Calendar.getInstance();
            // With ParsePosition, a text that does not match yields null and setTime throws, which
            // moves on to the date-only pattern; only a prefix has to match, so trailing text
            // after a date and time is ignored.
            calendar.setTime(dateTimeFormat.parse(data, new ParsePosition(0)));
            if (calendar != null) return calendar;
        } catch(Exception e) {
            LogUtils.debug(TAG, "Could not read as Date and Time");
        }

        try {
            // A text like yyyy-MM-dd with no time part fails the pattern above and becomes a Date
            // here; text that matches neither is returned as a plain string.
            Date date = dateFormat.parse(data, new ParsePosition(0));
            if (date != null) return date;
        } catch(Exception e) {
            LogUtils.debug(TAG, "Could not read as Date");
        }

        return data;
    }

    private static Object parseObject(JsonReader reader, Map<String, Object> registry) throws IOException {
        reader.beginObject();
        ReflectionHelper rh = null;
        Object parsedObject = null;
        Map<String, Object> attributes = null;

        while (reader.hasNext()) {
            final String propName = reader.nextName();
            // The "registry" property is exempt from type handling and from the attributes map;
            // its value is only merged into the registry.
            if (!propName.equals("registry")) {
                if (propName.equals("object-type")) {
                    String clazzName = reader.nextString();

                    try {
                        // The named class needs a public no-argument constructor; a name outside
                        // the model packages fails here and is retried as a registry alias.
                        parsedObject = modelClass(clazzName).newInstance();
                        rh = new ReflectionHelper(parsedObject);
                        continue;
                    } catch (Exception e) {
                        // The alias value must be a class name; a missing alias gives null, which
                        // fails in modelClass and ends in the IllegalArgumentException below.
                        String clazzNameFromRegistry = (String) registry.get(clazzName);
                        try {
                            parsedObject = modelClass(clazzNameFromRegistry).newInstance();
                            rh = new ReflectionHelper(parsedObject);
                            continue;
                        } catch (Exception e1) {
                            throw new IllegalArgumentException("Cannot create instance for " + clazzName + " neither " + clazzNameFromRegistry);
                        }
                    }
                }

                // The map is created only while no instance exists, so "object-type" must come
                // before the fields: properties read before it go into the map, and the instance
                // is what gets returned.
                if (parsedObject == null && attributes == null) {
                    attributes = new LinkedHashMap<String, Object>();
                }
            }

            final Object propValue = parseValue(reader, registry);

            if (propName.equals("registry")) {
                // The registry value has to parse to a Map, so it must be a JSON object without
                // its own "object-type".
                registry.putAll((Map<String, Object>)propValue);
            } else if (propName.equals("registry-ref")) {
                // The object then stands for the registry entry with that key, which becomes the
                // returned value when found.
                parsedObject = registry.get(propValue);
            } else {
                Object preParsedValue = propValue;
                if (preParsedValue instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) preParsedValue;
                    if (map.get("registry-ref") != null) {
                        preParsedValue = registry.get((String)map.get("registry-ref"));
                    }
                }

                if (rh != null) {
                    try {
                        // Any failure setting the field becomes an IOException naming the field
                        // and value, which stops the whole parse.
                        rh.setField(propName, preParsedValue);
                    } catch (Exception e) {
                        throw new IOException("Cannot set field " + propName + " with value " + preParsedValue);
                    }
                } else {
                    attributes.put(propName, preParsedValue);
                }
            }
        }

        reader.endObject();

        // An empty JSON object {} returns a new empty map rather than null.
        return  parsedObject == null ? (attributes == null ? new LinkedHashMap<String, Object>() : attributes) : parsedObject;
    }

    private static Class<?> modelClass(String clazzName) throws ClassNotFoundException {
        for (String modelPackage : MODEL_PACKAGES) {
            if (clazzName.startsWith(modelPackage)) {
                // Class.forName also runs the class's static initializers, and only for names that
                // passed the prefix check.
                return Class.forName(clazzName);
            }
        }
        throw new ClassNotFoundException(clazzName + " is not a model class");
    }

    private static List<Object> parseArray(JsonReader reader, Map<String, Object> registry) throws IOException {
        reader.beginArray();
        final List<Object> list = new ArrayList<Object>();

        while (reader.hasNext()) {
            list.add(parseValue(reader, registry));
        }

        reader.endArray();

        return list;
    }
}
