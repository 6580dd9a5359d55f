package com.obvarex.android.chinarouteslibrary.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs a long text, such as the JSON point list of a route, into a short one for upload: the
 * UTF-8 bytes gzipped, then Base64 in one line.
 */
public class StringZipUtil {

    public static String compress(String s) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(s.getBytes("UTF-8"));
        gzip.close();
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    public static String uncompress(String s) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP)));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = gzip.read(buffer)) != -1) {
            bos.write(buffer, 0, count);
        }
        gzip.close();
        return bos.toString("UTF-8");
    }
}
