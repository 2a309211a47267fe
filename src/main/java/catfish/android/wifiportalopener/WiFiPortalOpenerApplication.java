package catfish.android.wifiportalopener;

import android.app.Application;

/**
 * The app's start: Android creates it, as the manifest names it, and it loads the settings.
 */
public class WiFiPortalOpenerApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Configuration.initialize( this );
	}
	
}
