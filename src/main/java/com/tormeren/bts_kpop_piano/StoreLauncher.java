package com.tormeren.bts_kpop_piano;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app's page in a store: the device's store app first, a web page as the backup.
 */
public class StoreLauncher {

    /**
     * True only in a build sold outside the stores; it then opens store_direct_link instead.
     */
    private static final boolean DIRECT_LINKS = false;

    private static final String DETAILS_PREFIX = "details?id=";

    public static boolean isAmazon() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    /**
     * The Amazon form of a "details?id=<package>" sublink, "android?p=<package>"; "" for any other.
     */
    public static String amazonAppId(String sublink) {
        if (sublink.startsWith(DETAILS_PREFIX)) {
            return "android?p=" + sublink.substring(DETAILS_PREFIX.length());
        }
        return "";
    }

    public static boolean usesDirectLinks() {
        return DIRECT_LINKS;
    }

    public static String findDirectLink(Context context, String sublink) {
        return context.getString(R.string.store_direct_link);
    }

    /**
     * Views uri, or backup when no app takes uri; a toast tells when neither is taken.
     */
    public static void openLink(Context context, String uri, String backup) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(intent.setData(Uri.parse(backup)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
