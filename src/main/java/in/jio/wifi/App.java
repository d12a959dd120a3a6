package in.jio.wifi;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zensadex.wifire.enums.WiFiState;

/**
 * Main application class used to keep the application context and set up Firebase.
 */
public class App extends Application {
    /**
     * Static holder for the application context; it is assigned in onCreate, so it stays null
     * until the application has been created.
     */
    public static Context appContext;
    public static WiFiState wifiState;
    public static FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Firebase is initialised before FirebaseAnalytics.getInstance is called on the next line.
        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
