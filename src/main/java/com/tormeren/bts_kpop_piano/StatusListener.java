/*
 * Callback that gets the new status reported for the item under key.
 */
package com.tormeren.bts_kpop_piano;

import com.tormeren.bts_kpop_piano.CacheItem.Status;

public interface StatusListener {
    void onStatusChanged(String key, Status status);
}
