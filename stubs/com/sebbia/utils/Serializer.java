// Stand-in for the in-house com.sebbia.utils library (not served by any registry): Java serialization to app files.
package com.sebbia.utils;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class Serializer {
    private Serializer() {}

    public static void serializeToFile(Context context, Object object, String fileName) {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (Exception e) {
            Log.e("Cannot serialize " + fileName + ": " + e);
        }
    }

    /** The object saved under fileName, or null when there is none or it cannot be read. */
    public static Object restoreFromFile(Context context, String fileName) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
