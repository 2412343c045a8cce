/*
 * File helpers that work on path strings: write a byte array, read a whole file into memory and
 * report a file's size.
 */
package com.fentator.webmonitor_amz.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import co.com.fentator.commons.utils.LogUtils;

public class FileUtils {
	private static String TAG = "FileUtils";

    public static void writeBytes(byte[] content, String fileName) throws IOException {

        File file = new File(fileName);
        // FileOutputStream creates or truncates the file; write failures propagate, while a
        // failing close is ignored.
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(content);
        } finally {
            try {
                os.close();

            } catch (Exception e) {
            }
        }
    }

    public static long getFileSize(String fileName) {
        File file = new File(fileName);
        // A missing file and an empty file both give 0.
        if (!file.exists()) return 0;
        return file.length();
    }

    public static byte[] readBytes(String fileName) throws IOException {
        LogUtils.debug(TAG, "Loading content from " + fileName);
        InputStream in = null;
        try {
            File file = new File(fileName);
            in = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Copies in 2048-byte chunks until read returns -1. If opening fails, in stays null
            // and the close in finally throws a NullPointerException that is swallowed, so the
            // caller sees the original IOException.
            byte[] buf = new byte[2048];
            int cnt;
            while ((cnt = in.read(buf)) != -1) {
                bos.write(buf, 0, cnt);
            }
            return bos.toByteArray();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

}
