/*
 * Stores and reads two strings, a banner message and its expiry date, in one private Android
 * preferences file. init creates a single static instance once, and getInstance returns it, or
 * null before init runs. The insert and recover methods use the Context passed to each call rather
 * than the stored one. Writes go through apply. Reads fall back to an empty string when the key is
 * absent or an exception is caught.
 */
package shares;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {

    // Preferences shares
    private static final String SHARED_PREFS_FILE = "MisPreferencias";
    private static final String MENSAJE_BANNER = "BANNER";
    private static final String FECHA_CADUCIDAD = "FECHA_CADUCIDAD";

    private static final String LOG_TAG = "SharedPreference";
    /**
     * Set only on the first init call; later calls keep the first instance.
     */
    private static SharedPreference instance = null;
    /**
     * Static, so each constructor call replaces it for all instances.
     */
    private static Context context;

    public static void init(Context context) {
        if (instance == null) {
            instance = new SharedPreference(context);
        }
    }

    public SharedPreference(Context ctx) {
        context = ctx;
    }

    public static SharedPreference getInstance() {
        return instance;
    }

    private SharedPreferences getSettings() {
        return context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Método que guarda el mensaje del banner
     **/
    public void insertarMensajeBanner(Context context, String mensajeBanner) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).edit();
            editor.putString(MENSAJE_BANNER, mensajeBanner);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following read already sees the new value.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método que recupera el mensaje del banner
     **/
    public String recuperarMensajeBanner(Context context) {
        String mensaje = "";
        try {
            SharedPreferences preferencias = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            mensaje = preferencias.getString(MENSAJE_BANNER, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mensaje;
    }

    /**
     * Método que guarda la fecha de caducidad del Banner
     **/
    public void insertarFechaCaducidadBanner(Context context, String fechaCaducidadBanner) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).edit();
            // Kept as a plain string; no date parsing or checking happens here.
            editor.putString(FECHA_CADUCIDAD, fechaCaducidadBanner);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Método que recupera fecha de caducidad del banner
     **/
    public String recuperarFechaCaducidadBanner(Context context) {
        String fechaCaducidadBanner = "";
        try {
            SharedPreferences preferencias = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
            // Falls back to an empty string when no expiry date has been saved.
            fechaCaducidadBanner = preferencias.getString(FECHA_CADUCIDAD, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fechaCaducidadBanner;
    }

}
