/*
 * Opens the store page named by a string resource, choosing the route by store type: Amazon builds
 * derive an app id and open the Amazon app link with a web fallback, direct-link builds open a
 * looked-up link, and other builds try a market link backed by a web page.
 */
package com.tormeren.bts_kpop_piano;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1586192884_24d7d999ac {
    public Googleplay_1586192884_24d7d999ac() {
    }

    public void runIntent(Context context) {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1586192884_24d7d999ac_sublink);
        if (StoreLauncher.isAmazon()) {
            String amazonAppId = StoreLauncher.amazonAppId(sublink);

            // An empty id means none could be derived from the resource, so only a short error
            // toast is shown.
            if (amazonAppId.length() > 0) {
                String uri = "amzn://apps/" + amazonAppId;
                String backup = "http://www.amazon.com/gp/mas/dl/" + amazonAppId;
                StoreLauncher.openLink(context, uri, backup);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLauncher.usesDirectLinks()) {
            // Open the direct link, if there is one.
            String directLink = StoreLauncher.findDirectLink(context, sublink);
            // A null or empty direct link opens nothing and shows no message.
            if ((directLink != null) && (!directLink.equals(""))) {
                StoreLauncher.openLink(context, directLink, directLink);
            }
        } else {
            StoreLauncher.openLink(context, "market://" + sublink, backupMarketLink(sublink));
        }
    }

    private String backupMarketLink(String details) {
        String backupUrl = "http://play.google.com/store/";
        // Details and developer paths get apps/ inserted after the store base, dev paths switch to
        // the secure base with apps/, and any other path is appended unchanged.
        if (details.startsWith("details?") || details.startsWith("developer?")) {
            backupUrl += "apps/";
        } else if (details.startsWith("dev?")) {
            backupUrl = "https://play.google.com/store/apps/";
        }
        backupUrl += details;
        return backupUrl;
    }

}
