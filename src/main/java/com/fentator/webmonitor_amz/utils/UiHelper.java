/*
 * UI helpers: updateStatusIcon picks the status icon and drives the shared blink animation,
 * openCheckDetail opens EditURLsActivity, and buildPriceText renders the current and previous
 * values from ContentExtractor for amz notifications. The flavour checks read this class's own
 * name, so the package it lives in decides them.
 */
package com.fentator.webmonitor_amz.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.fentator.contentExtractor.ContentExtractor;
import com.fentator.webmonitor_amz.EditURLsActivity;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.model.UrlEntry;

import co.com.fentator.commons.utils.GuiUtils;

public class UiHelper {
    private static Animation blinkAnimation;

    public static Animation getAnimation() {
        // Created once and shared by every caller. It fades from opaque to transparent over 500
        // ms, then reverses and repeats forever, giving one blink per second.
        if (blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
            blinkAnimation.setDuration(500); //You can manage the blinking time with this parameter
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
        }
        return blinkAnimation;
    }

    public static void openCheckDetail(Context context, String focusUrl) {
        Intent intent = new Intent(context, EditURLsActivity.class);
        // NEW_TASK lets a non-activity context such as CheckerService start the activity, and
        // CLEAR_TOP clears any activities above an existing EditURLsActivity in the task. The URL
        // text goes under PARAM_CHECK_ID, and no extra is added for null.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (focusUrl != null) {
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_CHECK_ID", focusUrl);
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    public static void showDeleteDialog(Context context, UrlEntry entry, DialogInterface.OnClickListener onClickListener) {

        // Both buttons share onClickListener, which tells them apart by its button argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(String.format(context.getString(R.string.delete_question), entry.getName()))



                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener);
        builder.show();

    }

    public static void updateStatusIcon(ImageView imageView, UrlEntry entry) {
        // While checking, the renew icon blinks. Otherwise any animation is cancelled and cleared
        // before the final icon is chosen, and entries that are neither passing nor errored also
        // get the renew icon.
        if (entry.isChecking()) {
            imageView.setImageResource(R.drawable.ic_autorenew_black_18dp);
            Animation animation = getAnimation();
            imageView.setAnimation(animation);
            imageView.startAnimation(animation);
        } else {
            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel();
                imageView.getAnimation().reset();
                imageView.setAnimation(null);
            }
            if (entry.isPassing()) {
                imageView.setImageResource(R.drawable.ic_done_black_18dp);
            } else if (entry.getStatus() == UrlEntry.ResultStatus.ERR) {
                imageView.setImageResource(R.drawable.outline_error_black_18);
            } else {
                imageView.setImageResource(R.drawable.ic_autorenew_black_18dp);
            }
        }
    }


    // The build flavour is derived from this class's fully qualified name
    public static boolean isPaidBuild() {
        return UiHelper.class.getName().contains("paid");
    }

    public static boolean isAmazonBuild() {
        // This class's package, com.fentator.webmonitor_amz.utils, contains amz, so this returns
        // true here while isPaidBuild returns false.
        return UiHelper.class.getName().contains("amz");
    }

    public static void showLimitDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The negative button is the buy option, and the cancel button does nothing. The
                // market id is the package name plus a suffix: package p gives ppaid in amz builds
                // and p_paid otherwise.
                if (i == DialogInterface.BUTTON_NEGATIVE) {
                    String id = isAmazonBuild() ? "paid" : "_paid";
                    id = context.getPackageName() + id;
                    GuiUtils.openMarketPage(context, id);
                }
            }
        };
        builder.setMessage(context.getString(R.string.limit_exceeded)).setNegativeButton(R.string.buy_paid, listener).setNeutralButton(android.R.string.cancel, listener).show();

    }

    public static String buildPriceText(Context context, UrlEntry entry
    ) {
        ContentExtractor contentExtractor = ContentExtractor.getContentExtractor(context);
        String text = contentExtractor.getCurrentValidationText(context,entry);
        StringBuffer message = new StringBuffer();
        // The current value is shown unless it is missing or errored; otherwise the not-available
        // string is used. The previous value is appended through the old-price label when it
        // exists and the current value is missing, errored or different. For example, current 10
        // and previous 12 give 10 followed by the label with 12, while equal values give just 10.
        if (text != null && entry.getStatus() != UrlEntry.ResultStatus.ERR) {
            message.append(Html.fromHtml(text));
        } else {
            message.append(context.getResources().getString(R.string.amazon_current_price_not_available));
        }
        String oldText=contentExtractor.getPreviousValidationText(context,entry);

        if (oldText!=null && (text==null || entry.getStatus()==UrlEntry.ResultStatus.ERR || !text.equals(oldText))) {
            message.append(String.format(context.getString(R.string.amazon_old_price_label),
                    Html.fromHtml(oldText)));
        }
        return message.toString();
    }
}
