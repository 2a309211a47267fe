/*
 * Holds an INI-style document in memory as an ordered map from section name to a list of key/value
 * entries, with the default section stored under the empty name. Reading from a file, an Android
 * asset or any BufferedReader first clears the data, then feeds each trimmed line to the section,
 * comment and value parsers, which add entries to whichever section is current. Setters and
 * getters act on the current section held in mSection: setSection creates a missing section, while
 * selectSection only looks one up. Comments and blank lines are kept as entries whose keys start
 * with ";", so write puts them back in place, after the header-less default section.
 */
package catfish.android.lib.CFIniFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

@SuppressLint("NewApi")
public class CFIniFile {
	// File
	private File mFile = null;

	// Data
	private boolean mDuplicatable = false;
	/**
	 * LinkedHashMap keeps sections in the order they were first created, and that is the order
	 * write emits and getSectionList returns.
	 */
	private LinkedHashMap< String, ArrayList<Entry> > mSections = new LinkedHashMap< String, ArrayList<Entry> >();
	/**
	 * This is null when selectSection names a section that does not exist, and then the setters do
	 * nothing and the getters return their defaults.
	 */
	private ArrayList<Entry> mSection;

	// Entry
	static public class Entry {
		/**
		 * For comment and blank-line entries the key is ";" followed by the section size at
		 * insertion, and value holds the trimmed line.
		 */
		public String key;
		public String value;
		
		public Entry(String aKey, String aValue) {
			key = aKey;
			value = aValue;
		}
	}
	

	/**
	 * Constructor
	 */
	public CFIniFile( File aFile ) {
		mFile = aFile;
		// Creates the empty-named default section and makes it current, so values set before any
		// read go there.
		setSection( "" );
	}

	/**
	 * Constructor
	 */
	public CFIniFile( String aFilePath ) {
		mFile = new File( aFilePath );
		setSection( "" );
	}

	/**
	 * Set path
	 */
	public void setPath(String aFilePath) {
		mFile = new File(aFilePath);
	}

	/**
	 * Make duplicatable
	 */
	static public CFIniFile createDuplicatable( File aFile ) {
		CFIniFile ret = new CFIniFile(aFile);
		// With duplicates allowed, setValue always appends, so repeated keys are kept, but
		// getEntry and the getters still see only the first one.
		ret.mDuplicatable = true;
		return ret;
	}

	/**
	 * Make duplicatable
	 */
	static public CFIniFile createDuplicatable( String aFilePath ) {
		CFIniFile ret = new CFIniFile(aFilePath);
		ret.mDuplicatable = true;
		return ret;
	}

    
    /**
     * Get long type string
     */
    private String getLongString(final String str) {
    	// Returns the longest prefix Long.decode can take: an optional sign, an optional 0x, 0X or
    	// # marker, then digits, with hex letters allowed only after a marker; "0x1Fzz" gives
    	// "0x1F" and "12abc" gives "12".
    	int len = str.length();
    	
    	if (len == 0) {
    		return "";
    	}
    	
    	// Check hex
    	boolean isHex = false;
    	int i = 0;
    	
    	if (str.charAt(i) == '+' || str.charAt(i) == '-') {
    		++i;
    	}
    	
    	if (str.startsWith("0x", i) || str.startsWith("0X", i)) {
    		i += 2;
    		isHex = true;
    	} else if (str.startsWith("#", i)) {
    		++i;
    		isHex = true;
    	}
    	
    	for (; i < len; ++i) {
			if ((str.charAt(i) >= '0' && str.charAt(i) <= '9')) {
				/* ok */
			} else if (isHex && (str.charAt(i) >= 'a' && str.charAt(i) <= 'f')) {
				/* ok */
			} else if (isHex && (str.charAt(i) >= 'A' && str.charAt(i) <= 'F')) {
				/* ok */
			} else {
				break;
			}
    	}
    	
    	return str.substring(0, i);
	}

    /**
     * Get double type string
     */
    private String getDoubleString(final String str) {
    	// Keeps an optional sign and then any run of digits and dots, so "3.5kg" gives "3.5";
    	// "1.2.3" is passed on unchanged and fails to parse.
    	int len = str.length();
    	
    	if (len == 0) {
    		return "";
    	}
    	
    	int i = 0;
    	
    	if (str.charAt(i) == '+' || str.charAt(i) == '-') {
    		++i;
    	}
    	
    	for (; i < len; ++i) {
			if ((str.charAt(i) >= '0' && str.charAt(i) <= '9')) {
				/* ok */
			} else if (str.charAt(i) == '.') {
				/* ok */
			} else {
				/* end */
				break;
			}
    	}
    	
    	return str.substring(0, i);
	}
    
    /**
     * Get boolean type string
     */
    private String getBooleanString(final String str) {
    	// The match ignores case but the substring comes from the original, so "TRUEish" gives
    	// "TRUE", which Boolean.parseBoolean also accepts without regard to case.
    	String lwr = str.toLowerCase( Locale.getDefault() );
    	
    	if (lwr.startsWith("true")) {
    		return str.substring(0, 4);
    	} else if (lwr.startsWith("false")) {
    		return str.substring(0, 5);
    	} else {
    		return "";
    	}
	}
    
    
	/**
	 * Clear data
	 */
	public void clear() {
		mSections.clear();
		setSection( "" );
	}

	/**
	 * Read from file
	 */
	public boolean read() {
		// A missing or unreadable path returns false and leaves the current data untouched;
		// otherwise read(BufferedReader) replaces it.
		if ( mFile == null || !mFile.isFile() || !mFile.canRead() ) {
			return false;
		}
		
		FileReader r;
		try {
			r = new FileReader( mFile );
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			return false;
		}
		
		return read( new BufferedReader( r ) );
	}
	
	/**
	 * Read from asset
	 */
	public boolean readFromAsset( Context aContext ) {
		if ( mFile == null ) {
			return false;
		}
		
		// The stored path is used as an asset name relative to the assets root.
		AssetManager am = aContext.getAssets();
		
		InputStream is = null;
		
		try {
			is = am.open( mFile.getPath() );
		} catch ( IOException e ) {
			return false;
		}
		
		InputStreamReader r = new InputStreamReader( is );
		return read( new BufferedReader( r ) );
	}
	
	/**
	 * Read from Reader
	 */
	public boolean read( BufferedReader aStream ) {
		if( aStream == null ) {
			return false;
		}
		
		// Existing sections are dropped first, so reading replaces the data rather than merging
		// it; append is the way to combine two files.
		mSections.clear();
		setSection( "" );
		
		String line = null;
		boolean result = true;

		do {
			try {
				line = aStream.readLine();
				if ( line != null ) {
					parseLine( line );
				}
			} catch ( IOException e ) {
				// An I/O error ends the loop early; the lines parsed so far are kept and false is
				// returned.
				line = null;
				result = false;
			}
		} while ( line != null );
		
		try {
			aStream.close();
		} catch( IOException e ) {
		}

		// Leaves the default section current instead of the last section read.
		selectSection( "" );
		return result;
	}
	
	/**
	 * Write data
	 */
	public boolean write() {
		// A file that does not exist yet is accepted because FileWriter creates it; an existing
		// directory or an unwritable file is refused.
		if ( mFile == null || ( mFile.exists() && ( !mFile.isFile() || !mFile.canWrite() ) ) ) {
			return false;
		}
		
		return write( mFile );
	}
	
	/**
	 * Write data
	 */
	public boolean write( String aFilePath ) {
		return write( new File( aFilePath ) );
	}
	
	/**
	 * Write data
	 */
	public boolean write( File aFile ) {
		if ( aFile == null ) {
			return false;
		}

		FileWriter w;
		try {
			w = new FileWriter( aFile );
		} catch ( IOException e ) {
			return false;
		}

		return write( new BufferedWriter( w ) );
	}

	/**
	 * Write data
	 */
	public boolean write( BufferedWriter aStream ) {
		if( aStream == null ) {
			return false;
		}
		
		// The default section is written first with no header, so on the next read its entries are
		// not taken as part of a named section; the loop then skips the empty name.
		boolean result = writeSection( aStream, "" );
		
		String[] secList = getSectionList();
		
		for ( String curSection : secList ) {
			if ( curSection != null && curSection.length() > 0 ) {
				if ( writeSection( aStream, curSection ) == false ) {
					result = false;
				}
			}
		}
		
		try {
			aStream.close();
		} catch ( IOException e ) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Write data as section
	 */
	private boolean writeSection( BufferedWriter aWriter, String aSectionName ) {
		if ( aWriter == null || aSectionName == null ) {
			return false;
		}

		// Changes the current section as a side effect, so after write the last section written
		// stays selected.
		selectSection( aSectionName );
		
		boolean isDefaultSection = ( aSectionName.length() == 0 );
		boolean isEmpty = true;
		
		try {
			// Section name
			if ( isDefaultSection == false ) {
				aWriter.write( "[" + aSectionName + "]" );
				aWriter.newLine();
			}

			// Entries
			for ( Entry ent : mSection ) {
				String key = ent.key;
				String value = ent.value;
				
				// Comment entries write only their stored line, so blank lines and ";" comments
				// come back as they were read.
				if ( key.startsWith( ";" ) ) {
					aWriter.write( value );
				} else {
					aWriter.write( key + "=" + value );
				}
				
				aWriter.newLine();
				
				isEmpty = false;
			}

			// A blank line separates a non-empty named section from the next one.
			if ( isDefaultSection == false && isEmpty == false ) {
				aWriter.newLine();
			}
		} catch ( IOException ioe ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Parse string as ini file line string
	 */
	private void parseLine( String str ) {
		if ( str == null ) {
			return;
		}
		
		String trimmedLine = str.trim();

		// The order matters: "[a=b]" counts as a section and ";a=b" as a comment, and a line that
		// matches none of the three, such as one without "=", is dropped.
		if (
				!parseSection(trimmedLine) &&
		        !parseComment(trimmedLine) &&
		        !parseValue(trimmedLine)
		) {
			// do nothing.
		}
	}
	
	/**
	 * Parse string as section
	 */
	private boolean parseSection( String line ) {
		if ( line.startsWith( "[" ) && line.endsWith( "]" ) ) {
			// The name is the untrimmed text between the brackets, so "[ a ]" gives " a ".
			setSection( line.substring( 1, line.length() - 1 ) );
			return true;
		}
		
		return false;
	}

	/**
	 * Parse string as comment
	 */
	private boolean parseComment( String line ) {
		if ( line.startsWith( ";" ) || line.trim().length() == 0 ) {
			setComment( line );
			return true;
		}
		
		return false;
	}

	/**
	 * Parse string as value
	 */
	private boolean parseValue( String line ) {
		int idx = line.indexOf( "=" );
		
		// -1 means there is no "=", and 0 means the line starts with "=" and has no key.
		if ( idx <= 0 ) {
			return false;
		}
		
		// Splits at the first "=", so "url=a=b" gives key "url" and value "a=b".
		String key = line.substring( 0, idx ).trim();
		String value = line.substring( idx + 1 ).trim();
		
		if ( key.length() == 0 ) {
			return false;
		}
		
		setValue( key, value );
		
		return true;
	}
	
	/**
	 * Append data
	 */
	public CFIniFile append( CFIniFile another ) {
		if ( another == null ) {
			return this;
		}

		// Walks the other object's sections in order and creates any missing ones here. Values
		// replace same-named keys unless this object allows duplicates. Comment entries keep their
		// ";n" keys, so they can overwrite a comment here that has the same key.
		for ( String curSection : another.mSections.keySet() ) {
			// This moves the other object's current section, which is left on its last section.
			another.selectSection( curSection );
			setSection( curSection );
			
			for( Entry ent : another.mSection ) {
				setValue( ent.key, ent.value );
			}
		}
		
		return this;
	}
	
	
	// Methods for setting data.
	/**
	 * Set section
	 */
	public void setSection( String aSectionName ) {
		// Unlike selectSection, this creates the section when it is missing, so afterwards
		// mSection is never null.
		mSection = mSections.get( aSectionName );
		
		if ( mSection == null ) {
			mSection = new ArrayList<Entry>();
			mSections.put( aSectionName, mSection );
		}
	}

	/**
	 * Set comment
	 */
	public void setComment( String aComment ) {
		if ( mSection == null ) {
			return;
		}

		// The key is ";" plus the count of earlier entries, so the third entry gets ";2", which
		// keeps comment keys distinct within a section.
		mSection.add( new Entry( ";" + mSection.size(), aComment ) );
	}
	
	/**
	 * Set value
	 */
	public void setValue( String aKey, String aValue ) {
		if ( mSection == null || aKey == null ) {
			return;
		}
		
		if ( mDuplicatable ) {
			mSection.add( new Entry( aKey, aValue ) );
		} else {
			// Overwrites the first entry with this key in place, so its position in the written
			// file does not change.
			Entry ent = getEntry( aKey );
			
			if ( ent != null ) {
				ent.value = aValue;
			} else {
				mSection.add( new Entry( aKey, aValue ) );
			}
		}
	}
	
	/**
	 * Remove value
	 */
	public void removeKey( String aKey ) {
		if ( mSection == null || aKey == null ) {
			return;
		}
		
		// Removes every entry with this key, duplicates included.
		for ( Iterator<Entry> iterator = mSection.iterator(); iterator.hasNext(); ) {
			String key = iterator.next().key;
			if ( aKey.equals( key ) ) {
			    iterator.remove();
			}
	    }
	}
	
	/**
	 * Select section
	 */
	public void selectSection( String aSectionName ) {
		mSection = mSections.get( aSectionName );
	}

	/**
	 * Get section
	 */
	public ArrayList<Entry> getSection() {
		// Returns the live list, so changing it changes this object's data.
		return mSection;
	}
	
	/**
	 * Get section list
	 */
	public String[] getSectionList() {
		String[] ret;
		Set<String> secs = mSections.keySet();

		ret = new String[ secs.size() ];

		int i = 0;
		
		for ( String curName : secs ) {
			ret[ i++ ] = curName;
		}
		
		return ret;
	}
	
	/**
	 * Get key list
	 */
	public String[] getKeyList() {
		String[] ret;

		// Comment entries are included, with their ";" keys.
		if ( mSection == null) {
			return null;
		}
		
		ret = new String[ mSection.size() ];
		
		int i = 0;
		for ( Entry ent : mSection ) {
			ret[ i++ ] = ent.key;
		}
		
		return ret;
	}
	
	
	// Methods for getting data.
	/**
	 * Get entry
	 */
	public Entry getEntry( String aKey ) {
		if ( mSection != null ) {
			for ( Entry ent : mSection ) {
				// A linear scan that returns the first match; a null aKey never matches.
				if ( ent.key.equals( aKey ) ) {
					return ent;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Get long type value
	 */
	public long getLong( String aKey, long aDefault ) {
		try {
			// A missing key gives "" from getString, which Long.decode rejects, so the default is
			// returned; "0x10" gives 16, "#ff" gives 255, and values out of long range also fall
			// back.
			return Long.decode( getLongString( getString( aKey ) ) );
		} catch ( Exception e ) {
			return aDefault;
		}
	}

	/**
	 * Get double type value
	 */
	public double getDouble( String aKey, double aDefault ) {
		try {
			// "2.5s" parses as 2.5, while missing or non-numeric values give the default.
			return Double.parseDouble( getDoubleString( getString( aKey ) ) );
		} catch ( Exception e ) {
			return aDefault;
		}
	}
	
	/**
	 * Get boolean value
	 */
	public boolean getBoolean( String aKey, boolean aDefault ) {
		String value = getBooleanString(getString(aKey));
		
		// Only values that start with true or false, in any case, count; "yes" or "1" return the
		// default.
		if (value == null || value.isEmpty()) {
			return aDefault;
		} else {
			return Boolean.parseBoolean(value);
		}
	}

	/**
	 * Get string value
	 */
	public String getString( String aKey, String aDefault ) {
		if ( mSection == null ) {
			return aDefault;
		}
		
		Entry ent = getEntry( aKey );
		
		if ( ent == null ) {
			return aDefault;
		}

		// A stored null value is replaced by aDefault.
		return new String( ent.value != null ? ent.value : aDefault );
	}

	/**
	 * Get long type value
	 */
	public long getLong( String aKey ) {
		return getLong( aKey, 0L );
	}
	
	/**
	 * Get double type value
	 */
	public double getDouble( String aKey ) {
		return getDouble( aKey, 0.0 );
	}

	/**
	 * Get boolean value
	 */
	public boolean getBoolean( String aKey ) {
		return getBoolean( aKey, false );
	}

	/**
	 * Get string value
	 */
	public String getString( String aKey ) {
		return getString( aKey, "" );
	}
}
