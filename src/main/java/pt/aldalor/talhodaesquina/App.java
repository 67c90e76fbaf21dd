/*
 * Keeps the process-wide state. onCreate publishes the instance, opens the private preferences
 * file named after the package, and builds the backend from it. The back office and database
 * getters then delegate to that backend. getInstance and those getters rely on onCreate having
 * run; before that, instance is null and backend is unset.
 */
package pt.aldalor.talhodaesquina;

import android.app.Application;
import android.content.SharedPreferences;

import pt.aldalor.backend.Backend;
import pt.aldalor.backend.database.DBHelper;
import pt.aldalor.backend.services.BackOffice;

/**
 * The application: holds the preferences, the back office and the local database, and the main
 * activity while it exists.
 */
public class App extends Application {
    public static App instance;
    public MainActivity mainActivity;
    private SharedPreferences preferences;
    private Backend backend;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        backend = new Backend(this, preferences);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public BackOffice getBackOffice() {
        return backend.getBackOffice();
    }

    public DBHelper getDatabase() {
        return backend.getDatabase();
    }
}
