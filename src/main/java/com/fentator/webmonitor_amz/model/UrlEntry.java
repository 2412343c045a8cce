/*
 * Holds one monitored URL with its check settings and the outcome of its last check. The mode,
 * regex, interval, Wi-Fi and only-once settings steer the scheduler, while status, lastChecked and
 * checking are written as checks run. isPassing turns the stored status into pass or fail
 * according to the mode. The regex is compiled on first use into a cached pattern, which setRegex
 * drops when the regex changes.
 */
package com.fentator.webmonitor_amz.model;

import java.util.Calendar;
import java.util.regex.Pattern;

public class UrlEntry {

    /**
     * OK and FAIL record whether the check's condition held, such as a regex match or changed
     * text; ERR marks a check that threw before a result was reached.
     */
    public enum ResultStatus {
        OK, FAIL, ERR
    }

    public enum ValidationMode {
        OK_IF_REGEXP, OK_IF_NOT_REGEXP, OK_IF_CHANGED, OK_IF_SECTOR_CHANGED
    }

    private int id;
    private String url;
    private String description;
    private String icon;
    private String name;
    private ValidationMode mode;
    private boolean enabled = true;
    /**
     * New entries are enabled, run every 720 minutes and run only over Wi-Fi.
     */
    private int intervalMinutes = 720; //12 hours
    private boolean wifiOnly = true;
    private boolean onlyOnce;
    private String regex;

    private Calendar lastChecked;
    /**
     * Stays null until a check completes; UrlChecker.checkAll starts only entries whose status is
     * still null.
     */
    private ResultStatus status;
    /**
     * Cache filled by getPattern and cleared by setRegex.
     */
    private Pattern pattern;
    /**
     * True while a validation task is running for this entry; it is left out of toString.
     */
    private boolean checking;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public void setIntervalMinutes(int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public boolean isOnlyOnce() {
        return onlyOnce;
    }

    public void setOnlyOnce(boolean onlyOnce) {
        this.onlyOnce = onlyOnce;
    }

    public ResultStatus getStatus() {
        return status;
    }

    public void setStatus(ResultStatus status) {
        this.status = status;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for an unknown name and NullPointerException
     * for null.
     */
    public void setStatusByName(String status){
        this.status = ResultStatus.valueOf(status);
    }

    public Calendar getLastChecked() {
        return lastChecked;
    }

    public String formatLastChecked() {
        return formatTime(lastChecked);
    }

    public boolean isChecking() {
        return checking;
    }

    public void setChecking(boolean checking) {
        this.checking = checking;
    }

    /**
     * Returns null for a null calendar. Short month names come from the default locale, and the
     * day and the 24-hour time are zero-padded: 5 March at 9:07 gives "Mar 05 09:07" in English.
     */
    public static String formatTime(Calendar cal){
        if (cal == null)
            return null;
        String[] months = new java.text.DateFormatSymbols().getShortMonths();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        return months[month] + " " + (day < 10 ? "0":"") + day
                + " " + (hour < 10 ? "0":"") + hour
                + ":" + (minutes < 10 ? "0":"") + minutes;
    }

    public void setLastChecked(Calendar lastChecked) {
        this.lastChecked = lastChecked;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(id);
        sb.append(", ").append(description);
        sb.append(", ").append(url);
        sb.append(", ").append(icon);
        sb.append(", ").append(name);
        sb.append(", ").append(mode);
        sb.append(", ").append(enabled);
        sb.append(", ").append(intervalMinutes);
        sb.append(", ").append(wifiOnly);
        sb.append(", ").append(onlyOnce);
        sb.append(", ").append(regex);
        sb.append(", ").append(status);
        sb.append(", ");
        // Calendar.MONTH is zero-based, so one is added: March prints as 3.
        sb.append(lastChecked == null ? "" : lastChecked.get(Calendar.YEAR)
                + "/"
                + (lastChecked.get(Calendar.MONTH) + 1) + "/"
                + lastChecked.get(Calendar.DAY_OF_MONTH)
                + " " + lastChecked.get(Calendar.HOUR_OF_DAY)
                + ":" + lastChecked.get(Calendar.MINUTE)
                + ":" + lastChecked.get(Calendar.SECOND)
                + "." + lastChecked.get(Calendar.MILLISECOND));

        sb.append("}");
        return sb.toString();
    }

    /**
     * A null status, as on an entry never checked, gives false just like ERR, and so does a null
     * mode. OK passes in the regex, changed and sector-changed modes. For OK_IF_NOT_REGEXP, FAIL
     * passes instead, because the checker stores OK when the regex matches.
     */
    public boolean isPassing(){
        ResultStatus state = this.getStatus();
        if (state == ResultStatus.ERR){
            return false;
        }

        if ((state == ResultStatus.OK && (this.getMode() == ValidationMode.OK_IF_REGEXP
                || this.getMode() == ValidationMode.OK_IF_CHANGED
                || this.getMode() == ValidationMode.OK_IF_SECTOR_CHANGED))
                || (state == ResultStatus.FAIL && this.getMode() == ValidationMode.OK_IF_NOT_REGEXP))
            {
            return true;
        }

        return false;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public ValidationMode getMode() {
        return mode;
    }

    public void setMode(ValidationMode mode) {
        this.mode = mode;
    }

    public void setModeByName(String mode){
        this.mode = ValidationMode.valueOf(mode);
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        // The cached pattern is dropped when the regex is cleared or replaced by a different one;
        // setting the same text keeps it.
        if (regex == null || (this.regex != null && !regex.equals(this.regex))) {
            this.pattern = null;
        }
        this.regex = regex;
    }

    //TODO: Threadsafe
    public Pattern getPattern() {

        // A null or empty regex gives null. Otherwise the regex is compiled once as .*(regex).*
        // with DOTALL and CASE_INSENSITIVE, so "in stock" matches the whole text "Item\nIN STOCK
        // now".
        if (this.pattern == null && this.regex != null && !this.regex.equals("")) {
            this.pattern = Pattern.compile(".*(" + this.regex + ").*", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        }
        return pattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean hasName() {
        // A name made only of spaces counts as missing.
        return name != null && name.trim().length() != 0;
    }

    public boolean hasCheckCriteria() {
        // OK_IF_CHANGED needs no regex; every other mode needs a regex that is not blank.
        if(this.mode == ValidationMode.OK_IF_CHANGED){
            return true;
        }
        return this.regex != null && this.regex.trim().length() != 0;
    }
}
