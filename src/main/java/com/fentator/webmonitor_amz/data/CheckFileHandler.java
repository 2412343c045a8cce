/*
 * Imports and exports checks as a text file with one semicolon-separated line per check, going
 * through the store held by UrlChecker. loadFromFile parses each line, validates url, name and
 * check criteria, and inserts valid checks, which get fresh ids from the store. saveToFile writes
 * every loaded check in the same field order. Ids, last check time and status are not written, so
 * a round trip keeps only the configuration. Both return false on an exception and close their
 * stream in finally.
 */
package com.fentator.webmonitor_amz.data;

import android.content.Context;

import co.com.fentator.commons.utils.LogUtils;

import com.fentator.webmonitor_amz.model.UrlEntry;
import com.fentator.webmonitor_amz.utils.HttpUtils;
import com.fentator.webmonitor_amz.checker.UrlChecker;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CheckFileHandler {

    private static String TAG = "FileHandler";

    // Returns true when every line was imported without problems
    public static boolean loadFromFile(String fileName, Context context, int max) {

        LogUtils.debug(TAG, "Loading objects from " + fileName);
        // Set by any rejected line, by going past max, or by an exception; lines with an
        // unrecognized type are only logged.
        boolean hasError = false;
        int count = 0;
        final String CHECK_OBJECT = "check";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName))));

            CheckDatabase store = UrlChecker.getInstance().getStore();

            String line = null;
            while ((line = br.readLine()) != null) {
                // The counter includes blank and unrecognized lines, so with max 2 the third line
                // of any kind reaches the else branch.
                if ((count++) < max) {
                    LogUtils.debug(TAG, "Line read: " + line);

                    if (line.trim().length() == 0) {
                        continue;
                    }

                    // Limit -1 keeps trailing empty fields, so a line ending in ;; still has an
                    // empty regex at index 10 instead of a shorter array; a line with fewer than
                    // 11 fields throws ArrayIndexOutOfBoundsException, which is caught below and
                    // ends the import.
                    String parsed[] = line.split(";", -1);
                    if (parsed[0].equals(CHECK_OBJECT)) {

                        UrlEntry check = new UrlEntry();
                        check.setDescription(parsed[1]);
                        check.setUrl(parsed[2]);
                        check.setIcon(parsed[3]);
                        check.setName(parsed[4]);
                        check.setModeByName(parsed[5]);
                        check.setEnabled(Boolean.parseBoolean(parsed[6]));
                        check.setIntervalMinutes(Integer.parseInt(parsed[7]));
                        check.setWifiOnly(Boolean.parseBoolean(parsed[8]));
                        check.setOnlyOnce(Boolean.parseBoolean(parsed[9]));
                        // An empty field sets an empty regex, not null.
                        check.setRegex(parsed[10]);

                        // Checks run in the order url, name, criteria, and only a check passing
                        // all three is inserted; checks inserted from earlier lines stay in the
                        // store even if a later line fails.
                        if (!HttpUtils.isValidUrl(parsed[2])) {
                            LogUtils.info(TAG, "Invalid url " + parsed[2]);
                            hasError = true;
                        } else if (!check.hasName()) {
                            LogUtils.info(TAG, "Invalid alias " + check.getName());
                            hasError = true;
                        } else if (check.hasCheckCriteria()) {
                            // insertCheck assigns a new id, so importing the same file twice adds
                            // each check again.
                            store.insertCheck(check);
                        } else {
                            LogUtils.info(TAG, "Invalid validation text " + check.getMode() + " " + check.getRegex());
                            hasError = true;
                        }
                    } else {
                        LogUtils.error(TAG, "Unrecognized type " + parsed[0]);
                    }

                } else {
                    // More lines than allowed: stop and report failure
                    hasError = true;
                    break;
                }
            }

            br.close();
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception loading objects", e);
            hasError = true;
        } finally {
            try {
                if (br != null) br.close();
            } catch (Exception e) {
            }
        }

        return !hasError;
    }

    // Returns true when every check was written
    public static boolean saveToFile(String fileName, Context context) {

        LogUtils.debug(TAG, "Saving objects to " + fileName);

        BufferedWriter bw = null;
        try {
            // FileOutputStream creates or truncates the file on open, so an exception while
            // building the content leaves it empty.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName))));
            // The whole content is built in memory and written with one call.
            StringBuffer toWriteBuffer = new StringBuffer();

            // Each line follows the field order that loadFromFile parses: type, description, url,
            // icon, name, mode, enabled, interval, wifi only, only once, regex. A ";" inside a field
            // would shift the columns on reload.
            for (UrlEntry entry : UrlChecker.getInstance().getStore().loadChecks()) {

                toWriteBuffer.append("check");
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.getDescription());
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.getUrl());
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.getIcon());
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.getName());
                toWriteBuffer.append(";");
                // This text is what loadFromFile passes to setModeByName.
                toWriteBuffer.append(entry.getMode().toString());
                toWriteBuffer.append(";");
                // append(boolean) writes true or false, which Boolean.parseBoolean reads back.
                toWriteBuffer.append(entry.isEnabled());
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.getIntervalMinutes());
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.isWifiOnly());
                toWriteBuffer.append(";");
                toWriteBuffer.append(entry.isOnlyOnce());
                toWriteBuffer.append(";");
                // A null regex is written as an empty field.
                toWriteBuffer.append(entry.getRegex() == null ? "" : entry.getRegex());
                // The trailing separator ends each line in ;, which gives a twelfth, empty field
                // that loadFromFile never reads.
                toWriteBuffer.append(";");
                toWriteBuffer.append("\n");
            }

            bw.write(toWriteBuffer.toString(), 0, toWriteBuffer.length());
            bw.close();
            return true;
        } catch (Exception e) {
            LogUtils.logError(TAG, "Exception loading objects", e);
            return false;
        } finally {
            try {
                if (bw != null) bw.close();
            } catch (Exception e) {
            }
        }
    }

}
