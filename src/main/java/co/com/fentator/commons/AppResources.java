/*
 * Resource ids that the commons library reads from the app's resources.
 */
package co.com.fentator.commons;

public class AppResources
{
    public static class StringResources
    {
        public static int email_choose_tool = R.string.email_choose_tool;
        public static int logs_email_dialog = R.string.logs_email_dialog;
        public static int rate_me_email_to = R.string.rate_me_email_to;
        public static int logs_email_subject = R.string.logs_email_subject;
    }
}
