// Stand-in for the Appirater rating-prompt library (not served by any registry): it counts significant events
// and, when enough have happened and the player has not answered yet, asks the app's rating dialog to show.
package com.ijsbrandslob.appirater;

import android.content.Context;
import android.content.SharedPreferences;

public class Appirater {
    public static final int EVENTS_UNTIL_PROMPT = 5;
    private static final String PREFS = "appirater";
    private static final String KEY_EVENTS = "significantEvents";
    private static final String KEY_DONE = "answered";

    /** Shows the app's rating prompt; it calls answered() once the player rated or declined. */
    public interface Prompt {
        void show(Context context, Appirater appirater);
    }

    private static Prompt prompt;
    private final Context context;

    public Appirater(Context context) {
        this.context = context;
    }

    public static void setPrompt(Prompt appPrompt) {
        prompt = appPrompt;
    }

    public void userDidSignificantEvent(boolean canPromptForRating) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONE, false)) return;
        int events = prefs.getInt(KEY_EVENTS, 0) + 1;
        prefs.edit().putInt(KEY_EVENTS, events).apply();
        if (events >= EVENTS_UNTIL_PROMPT && prompt != null) prompt.show(context, this);
    }

    public void answered() {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_DONE, true).apply();
    }
}
