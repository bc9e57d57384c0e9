/*
 * Wraps one static Gson instance that turns JSON into ProfileModel or SummaryModel and turns any
 * object back into JSON. The overloads take a Reader, a stream, a string or a byte array, and each
 * one ends in a single Gson call.
 */
package com.allalix.moves.ui.model;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class GsonObjectFactory {
    
    /**
     * One instance is reused for all parsing and serialization.
     */
    private static final Gson sGson =
            new Gson();
    
    public static ProfileModel parseProfile(Reader reader) {
        return sGson.fromJson(reader, ProfileModel.class);
    }
    
    public static ProfileModel parseProfile(InputStream in) {
        // The reader is built without a charset, so the platform default decodes the stream,
        // unlike parseSummary(byte[]), which fixes UTF-8.
        return parseProfile(new InputStreamReader(in));
    }
    
    public static ProfileModel parseProfile(String json) {
        return sGson.fromJson(json, ProfileModel.class);
    }
    
    public static SummaryModel parseSummary(byte[] data) {
        // The bytes are decoded explicitly as UTF-8 before Gson reads them.
        return sGson.fromJson(
                new InputStreamReader(new ByteArrayInputStream(data), Charset.forName("UTF-8")),
                SummaryModel.class);
    }
    
    public static SummaryModel parseSummary(String json) {
        return sGson.fromJson(json, SummaryModel.class);
    }
    
    public static String toJson(Object object) {
        return sGson.toJson(object);
    }
    
}
