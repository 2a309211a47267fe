/*
 * Checks Configuration as the app starts it under Robolectric. The manifest's application class is
 * created and has loaded the bundled config.ini asset. A config.ini in an external-storage
 * directory overrides keys at top level and per SSID section, and the system default URL follows
 * the global captive-portal settings. The later tests change storage or settings and then call
 * initialize again, and their assertions depend on it reading these afresh.
 */
package catfish.android.wifiportalopener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as Android starts it from the manifest. */
@RunWith( RobolectricTestRunner.class )
public class ConfigurationTest {

	/**
	 * These are the expected bundled defaults: portalUrl takes the http form and connectivityUrl
	 * the https form.
	 */
	private static final String HTTP = "http://clients3.google.com/generate_204";
	private static final String HTTPS = "https://clients3.google.com/generate_204";

	// The start loads the bundled asset.
	@Test
	public void startAnswersFromTheBundledAsset() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue( app instanceof WiFiPortalOpenerApplication );
		assertNotNull( Configuration.getInstance() );

		Configuration.Info info = Configuration.getConfig( "AnyNet" );
		assertEquals( "AnyNet", info.ssid );
		assertEquals( HTTP, info.portalUrl );
		assertEquals( HTTPS, info.connectivityUrl );
		assertTrue( info.autoDismiss );
	}

	// External storage overrides key by key; a section matches quoted or bare.
	@Test
	public void externalFileOverridesAndSsidSectionsMatch() throws Exception {
		File dir = new File( Environment.getExternalStorageDirectory(), Configuration.EXTDIRNAME );
		assertTrue( dir.mkdirs() );
		Files.write( new File( dir, "config.ini" ).toPath(),
				"autoDismiss=false\n[Hotel]\nportalUrl=http://portal.test/login\nautoDismiss=TRUE\n"
				.getBytes( StandardCharsets.UTF_8 ) );
		Configuration.initialize( RuntimeEnvironment.getApplication() );

		// An SSID with no section gets the top-level override autoDismiss=false, while portalUrl
		// still comes from the asset.
		Configuration.Info other = Configuration.getConfig( "Other" );
		assertFalse( other.autoDismiss );
		assertEquals( HTTP, other.portalUrl );

		// Android can report an SSID wrapped in double quotes, so both forms must match [Hotel].
		// Its TRUE beats the top-level false, and the unset connectivityUrl still comes from the
		// asset.
		for ( String ssid : new String[] { "\"Hotel\"", "Hotel" } ) {
			Configuration.Info hotel = Configuration.getConfig( ssid );
			assertEquals( "http://portal.test/login", hotel.portalUrl );
			assertEquals( HTTPS, hotel.connectivityUrl );
			assertTrue( hotel.autoDismiss );
		}
	}

	// The system default URL follows the global captive-portal settings.
	@Test
	public void systemDefaultFollowsGlobalSettings() {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Global.putString( app.getContentResolver(), "captive_portal_server", "portal.test" );
		Settings.Global.putInt( app.getContentResolver(), "captive_portal_use_https", 0 );
		Configuration.initialize( app );

		assertEquals( "http://portal.test/generate_204", Configuration.getSystemDefaultUrl( true ) );
		assertEquals( "http://portal.test/generate_204", Configuration.getConfig( "AnyNet" ).connectivityUrl );
	}
}
