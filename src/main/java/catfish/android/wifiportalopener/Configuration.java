/*
 * Keeps one shared configuration read from a bundled config.ini asset, with a config.ini from a
 * directory on external storage merged over it. getConfig returns null until initialize has run.
 * Settings for a network come from the default section first, then from a section whose name
 * matches the SSID with or without surrounding quotes. The SYSTEMDEFAULT placeholder is replaced
 * by a generate_204 URL built from the system captive portal settings, cached once for each
 * scheme.
 */
package catfish.android.wifiportalopener;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import catfish.android.lib.CFIniFile.CFIniFile;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Configuration {

	private static Configuration sInstance = null;

	public static final String EXTDIRNAME = "WiFiPortalOpener";
	private static final String SYSTEMDEFAULT ="%SYSTEMDEFAULT%";

	private CFIniFile mIni = null;
	private Context mContext = null;
	private static final String DEFAULT_SERVER = "clients3.google.com";
	/**
	 * Index 0 holds the plain URL and index 1 the HTTPS variant.
	 */
	private String[] mDefaultUrl = {null, null};

	
	public static class Info {
		public String ssid;
		public String portalUrl;
		public String connectivityUrl;
		public boolean autoDismiss;
		
		public Info() {
			autoDismiss = true;
		}
	}
	

	public static Configuration initialize( Context context ) {
		// Each call replaces the shared instance and reads both files again.
		sInstance = new Configuration( context );
		return sInstance;
	}
	
	
	public static Configuration getInstance() {
		return sInstance;
	}
	
	
	private Configuration( Context context ) {
		_initialize( context );
	}
	
	
	private void _initialize( Context context ) {
		mContext = context;
		mIni = new CFIniFile("config.ini");
		// The result is ignored; if the asset is missing, only the empty default section remains.
		mIni.readFromAsset( context );

		File f = new File( new File( Environment.getExternalStorageDirectory(), EXTDIRNAME ), "config.ini" );
		
		if ( f.exists() && f.isFile() && f.canRead() ) {
			CFIniFile ini = new CFIniFile( f );
			ini.read();
			
			// External entries replace asset entries with the same key, section by section.
			mIni.append( ini );
		}
	}
	

	public static Info getConfig( String ssid ) {
		if ( sInstance == null ) {
			return null;
		}
		
		return sInstance._getConfig( ssid );
	}
	
	
	private Info _getConfig( String ssid ) {
		Info ret = new Info();
		ret.ssid = ssid;

		String [] sections = mIni.getSectionList();
		String section = "";
		
		for ( String c : sections ) {
			// SSIDs can arrive wrapped in double quotes, so a quoted Home matches the section
			// Home.
			if (
					c.equals( ssid ) ||
					("\"" + c + "\"").equals( ssid )
			) {
				section = c;
				break;
			}
		}
		
		// The default section goes first so the matched section overrides only the keys it sets,
		// because each getString uses the value so far as its default.
		setEntries( "", ret );
		
		if ( !section.isEmpty() ) {
			setEntries( section, ret );
		}
				
		return ret;
	}
	
	
	private void setEntries( String section, Info info ) {
		mIni.selectSection( section );
		
		info.portalUrl = mIni.getString( "portalUrl", info.portalUrl );
		info.connectivityUrl = mIni.getString( "connectivityUrl", info.connectivityUrl );
		
		if ( SYSTEMDEFAULT.equals( info.portalUrl ) ) {
			info.portalUrl = getSystemDefaultUrl( false );
		}
		
		if ( SYSTEMDEFAULT.equals( info.connectivityUrl ) ) {
			info.connectivityUrl = getSystemDefaultUrl( true );
		}
		
		info.autoDismiss = mIni.getBoolean( "autoDismiss", info.autoDismiss );
	}
	
	
	public static String getSystemDefaultUrl(boolean https) {
		return getInstance()._getSystemDefaultUrl(https);
	}
	
	
	public String _getSystemDefaultUrl(boolean https) {
		if (mDefaultUrl[ (https ? 1 : 0) ] != null) {
			return mDefaultUrl[ (https ? 1 : 0) ];
		}

		// A missing setting counts as 1, and https is used only when the caller asks for it and
		// the setting allows it.
		boolean useHttps = Settings.Global.getInt( mContext.getContentResolver(), "captive_portal_use_https", 1 ) == 1;
		String serverName = Settings.Global.getString( mContext.getContentResolver(), "captive_portal_server");
		if (serverName == null) {
			serverName = DEFAULT_SERVER;
		}

		// The slot is set to "" before building, so a malformed URL is cached as "" and not
		// rebuilt.
		mDefaultUrl[ (https ? 1 : 0) ] = "";
		try {
			mDefaultUrl[ (https ? 1 : 0) ] = new URL(((https && useHttps) ? "https://" : "http://") + serverName + "/generate_204").toString();
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return mDefaultUrl[ (https ? 1 : 0) ];
	}
	
}
