/*
 * Sends a Header analytics event when playback starts and a Footer event with the whole seconds
 * listened when it ends, both filled from the same params and properties. startTime links the two
 * events: onStart sets it, and endListening reports only while it is non-zero and then clears it.
 * Because of this, a pause followed by a stop or release gives one Footer, not several.
 */
package org.renvaren.app.android.common;

import org.renvaren.app.lib.common.analytics.Footer;
import org.renvaren.app.lib.common.analytics.Header;
import org.renvaren.app.lib.common.analytics.Metadata;

import java.util.Map;

/**
 * Reports audio listening to analytics: a Header event when playback starts and a Footer event,
 * with the seconds listened, when it pauses, stops or the player is released.
 */
public class CallbackAdapter implements PlaybackCallback
{
    private StyleSource analytics;
    /**
     * Both start as fresh Metadata objects, so fill has something to iterate even if neither
     * setter is called.
     */
    private Metadata params = new Metadata();
    private Metadata properties = new Metadata();
    private long startTime = 0;

    public CallbackAdapter(StyleSource analytics)
    {
        this.analytics = analytics;
    }

    public CallbackAdapter setParams(Metadata params)
    {
        this.params = params;
        return this;
    }

    public CallbackAdapter setProperties(Metadata properties)
    {
        this.properties = properties;
        return this;
    }

    /**
     * Properties are copied after params, so for a key present in both, the properties value is
     * the one put last.
     */
    private <T extends Metadata> T fill(T event)
    {
        for (Map.Entry<String, String> entry : params.getStrings().entrySet())
        {
            event.putString(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, String> entry : properties.getStrings().entrySet())
        {
            event.putString(entry.getKey(), entry.getValue());
        }
        return event;
    }

    private void endListening()
    {
        // Zero means nothing is being timed, either because onStart never ran or because the
        // listening was already reported.
        if (startTime > 0)
        {
            Footer event = fill(new Footer());
            // The int cast truncates: playback started 2,900 ms ago reports a duration of 2.
            event.putNumber("duration", (int) ((System.currentTimeMillis() - startTime) / 1000));
            analytics.walkFooter(event);
            startTime = 0;
        }
    }

    @Override
    public void onStart()
    {
        // A second onStart without an end in between restarts the timer, and the earlier stretch
        // is never reported.
        startTime = System.currentTimeMillis();
        analytics.walkHeader(fill(new Header()));
    }

    @Override
    public void onPause()
    {
        endListening();
    }

    @Override
    public void onStop()
    {
        endListening();
    }

    @Override
    public void onRelease()
    {
        endListening();
    }
}
