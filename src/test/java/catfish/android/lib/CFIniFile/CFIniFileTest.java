/*
 * Checks CFIniFile under Robolectric by parsing text, querying and editing the result, and
 * comparing what it writes. Three helpers feed the tests: parse reads a string through a
 * BufferedReader, file puts text into a temporary file for the path-based reads, and written
 * captures write output and turns platform line separators into \n so the expected strings match
 * on any system. The shared TEXT sample mixes good, comment, blank and malformed lines, so several
 * tests read one layout.
 */
package catfish.android.lib.CFIniFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith( RobolectricTestRunner.class )
public class CFIniFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A top-level key comes before any section, then a comment and a blank line, then [a] with a
	 * value holding '=' and two malformed lines. The tests show x reads as y=z, so only the first
	 * '=' splits the line and the spaces around it are dropped, while noequals and =nokey are not
	 * kept.
	 */
	private static final String TEXT =
			"top=1\n; note\n\n[a]\nx = y=z\nnoequals\n=nokey\n[b]\nn=2\n";

	/**
	 * The path is a placeholder: these instances are read only through the reader, and the one
	 * that later writes to a file gets a new path through setPath first.
	 */
	private CFIniFile parse( String text ) {
		CFIniFile ini = new CFIniFile( "unused.ini" );
		ini.read( new BufferedReader( new StringReader( text ) ) );
		return ini;
	}

	private File file( String text ) throws Exception {
		File f = tmp.newFile();
		Files.write( f.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
		return f;
	}

	/**
	 * Fails the test at once if write reports false, so each expected string below also proves the
	 * write succeeded.
	 */
	private String written( CFIniFile ini ) {
		StringWriter out = new StringWriter();
		assertTrue( ini.write( new BufferedWriter( out ) ) );
		return out.toString().replace( System.lineSeparator(), "\n" );
	}

	// Read from a file and an app asset; the other tests read through a reader.
	@Test
	public void readsFileReaderAndAsset() throws Exception {
		CFIniFile ini = new CFIniFile( file( TEXT ) );
		assertTrue( ini.read() );
		assertEquals( "1", ini.getString( "top" ) );
		ini.selectSection( "a" );
		assertEquals( "y=z", ini.getString( "x" ) );

		CFIniFile asset = new CFIniFile( "config.ini" );
		assertTrue( asset.readFromAsset( RuntimeEnvironment.getApplication() ) );
		assertEquals( "%SYSTEMDEFAULT%", asset.getString( "portalUrl" ) );
		assertFalse( new CFIniFile( "missing.ini" ).readFromAsset( RuntimeEnvironment.getApplication() ) );
	}

	@Test
	public void parserKeepsCommentsAndBlanksAndDropsBadLines() {
		CFIniFile ini = parse( TEXT );
		// The comment and the blank line become keys ;1 and ;2 in the default section, in file
		// order, and the comment text is kept as the value.
		assertArrayEquals( new String[] { "top", ";1", ";2" }, ini.getKeyList() );
		assertEquals( "; note", ini.getEntry( ";1" ).value );
		ini.selectSection( "a" );
		assertArrayEquals( new String[] { "x" }, ini.getKeyList() );
	}

	@Test
	public void readAndWriteReportFailures() throws Exception {
		// A missing file, a directory used as the write target and a null reader each give false
		// rather than an exception.
		assertFalse( new CFIniFile( new File( tmp.getRoot(), "missing.ini" ) ).read() );
		assertFalse( new CFIniFile( tmp.getRoot() ).write() );
		assertFalse( new CFIniFile( "x.ini" ).read( null ) );

		// Throws on the second readLine, so the read fails after one line has already been parsed,
		// and read must still report false.
		BufferedReader failing = new BufferedReader( new StringReader( TEXT ) ) {
			private int calls;

			@Override
			public String readLine() throws IOException {
				if ( ++calls == 2 ) {
					throw new IOException( "read error" );
				}
				return super.readLine();
			}
		};
		assertFalse( new CFIniFile( "x.ini" ).read( failing ) );

		// Every write throws. BufferedWriter holds output until its buffer fills or is flushed, so
		// the error may only appear at flush or close, and write must report false either way.
		Writer full = new Writer() {
			@Override
			public void write( char[] buffer, int offset, int length ) throws IOException {
				throw new IOException( "disk full" );
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		assertFalse( parse( TEXT ).write( new BufferedWriter( full ) ) );
	}

	// Query sections, keys, entries and typed values.
	@Test
	public void queriesSectionsKeysAndValues() {
		CFIniFile ini = parse( TEXT );
		// The unnamed default section is listed first, as the empty string, then the sections in
		// file order.
		assertArrayEquals( new String[] { "", "a", "b" }, ini.getSectionList() );
		ini.selectSection( "b" );
		assertEquals( "n", ini.getSection().get( 0 ).key );
		assertEquals( "2", ini.getEntry( "n" ).value );
		assertEquals( 2L, ini.getLong( "n" ) );
		assertEquals( 2.0, ini.getDouble( "n" ), 0 );
		assertEquals( "2", ini.getString( "n", "d" ) );
	}

	@Test
	public void typedGettersReadTheLeadingPrefix() {
		// Each value is read by its leading number: 0x1Fkg gives 31 and #ff gives 255 as hex,
		// -12abc gives -12, and 010 gives 8 as octal, while 09 is not valid octal and falls back
		// to the default 7. For doubles, 3.14kg gives 3.14, 1e5 gives 1.0 so the exponent is not
		// read, and 1.2.3 falls back to 5.0.
		CFIniFile ini = parse( "h=0x1Fkg\ns=#ff\nneg=-12abc\noct=010\nbad=09\n"
				+ "d=3.14kg\ne=1e5\ndots=1.2.3\nt=TRUE!\nf=false\nyes=yes\n" );
		assertEquals( 31L, ini.getLong( "h" ) );
		assertEquals( 255L, ini.getLong( "s" ) );
		assertEquals( -12L, ini.getLong( "neg" ) );
		assertEquals( 8L, ini.getLong( "oct" ) );
		assertEquals( 7L, ini.getLong( "bad", 7 ) );
		assertEquals( 3.14, ini.getDouble( "d" ), 0 );
		assertEquals( 1.0, ini.getDouble( "e" ), 0 );
		assertEquals( 5.0, ini.getDouble( "dots", 5.0 ), 0 );
		assertTrue( ini.getBoolean( "t" ) );
		assertFalse( ini.getBoolean( "f", true ) );
		assertTrue( ini.getBoolean( "yes", true ) );
	}

	@Test
	public void missingKeyOrSectionGivesTheDefault() {
		CFIniFile ini = parse( TEXT );
		assertEquals( "", ini.getString( "none" ) );
		assertEquals( 0L, ini.getLong( "none" ) );
		// With an absent section selected, getKeyList is null and the getters return their
		// defaults. setValue adds nothing, since the section list stays the same.
		ini.selectSection( "nosuch" );
		assertNull( ini.getKeyList() );
		assertEquals( "d", ini.getString( "top", "d" ) );
		assertTrue( ini.getBoolean( "top", true ) );
		ini.setValue( "k", "v" );
		assertArrayEquals( new String[] { "", "a", "b" }, ini.getSectionList() );
	}

	// Edit, then write in the stored layout.
	@Test
	public void editsAndWritesDefaultSectionFirst() throws Exception {
		// Traces edits into the expected output. The default section gets top and then a blank
		// line from the empty comment, and the emptied [s] keeps only its header. The new [t]
		// holds its comment and k with the value w, because the second setValue replaced the
		// first.
		CFIniFile ini = parse( "[s]\nold=1\n" );
		ini.setSection( "" );
		ini.setValue( "top", "1" );
		ini.setSection( "t" );
		ini.setComment( "; made" );
		ini.setValue( "k", "v" );
		ini.setValue( "k", "w" );
		ini.setSection( "s" );
		ini.removeKey( "old" );
		ini.setSection( "" );
		ini.setComment( "" );
		assertEquals( "top=1\n\n[s]\n[t]\n; made\nk=w\n\n", written( ini ) );

		// setPath redirects the no-argument write, and the file it writes matches the writer
		// output once line separators are normalized.
		File target = new File( tmp.getRoot(), "out.ini" );
		ini.setPath( target.getPath() );
		assertTrue( ini.write() );
		assertEquals( written( ini ), new String( Files.readAllBytes( target.toPath() ), StandardCharsets.UTF_8 )
				.replace( System.lineSeparator(), "\n" ) );
		assertTrue( ini.write( target.getPath() ) );

		// After clear, only the empty default section remains and nothing is written.
		ini.clear();
		assertArrayEquals( new String[] { "" }, ini.getSectionList() );
		assertEquals( "", written( ini ) );
	}

	// Merge another file over this one.
	@Test
	public void appendOverridesKeysAndAddsSections() {
		// Keys from the appended file replace equal keys, so b becomes 3. New keys join the
		// matching section, so y joins [s], and unknown sections are added at the end.
		CFIniFile ini = parse( "a=1\nb=2\n[s]\nx=1\n" );
		ini.append( parse( "b=3\n[s]\ny=2\n[new]\nz=4\n" ) );
		assertEquals( "a=1\nb=3\n[s]\nx=1\ny=2\n\n[new]\nz=4\n\n", written( ini ) );
	}

	// A duplicatable file keeps repeated keys.
	@Test
	public void duplicatableKeepsRepeatedKeys() throws Exception {
		// Both factory forms keep k twice in key order. getString returns the first value, 1, and
		// removeKey drops every copy, while a plain instance keeps a single k.
		File f = file( "k=1\nk=2\n" );
		for ( CFIniFile ini : new CFIniFile[] { CFIniFile.createDuplicatable( f ), CFIniFile.createDuplicatable( f.getPath() ) } ) {
			assertTrue( ini.read() );
			assertArrayEquals( new String[] { "k", "k" }, ini.getKeyList() );
			assertEquals( "1", ini.getString( "k" ) );
			ini.removeKey( "k" );
			assertEquals( 0, ini.getKeyList().length );
		}
		CFIniFile plain = new CFIniFile( f );
		plain.read();
		assertArrayEquals( new String[] { "k" }, plain.getKeyList() );
	}
}
