/* Stand-in for Google Play Games (see Games): counts each event and logs the new count. */
package com.google.android.gms.games;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EventsClient {
    private static final Map<String, Long> counts = new HashMap<>();

    public void increment(String eventId, int incrementAmount) {
        long count = counts.merge(eventId, (long) incrementAmount, Long::sum);
        Log.i("EventsClient", eventId + " = " + count);
    }
}
