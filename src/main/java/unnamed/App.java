package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * The application: the MIDlet (MainMidletFTP) as the code base sees it.
 * <p>
 * App.instance, App.services, App.resources and App.gzip (and AppController.instance,
 * Settings.instance, which are the same inherited field) are all the running MIDlet.
 * The members here give MainMidletFTP's methods the names the callers use, and keep
 * the preferences (RMS store "settingsFTP", defaults below).
 */
public abstract class App extends MIDlet implements AppContext
{
	/**
	 * All four hold the same running MIDlet, assigned in AppLauncher.run. They are null before
	 * that, which AlertChannel.connect checks for.
	 */
	public static App instance = null;
	public static App services = null;
	public static App resources = null;
	public static App gzip = null;

	/** Preference store; values are Integer, String or byte[]. */
	private static CertificateStore prefs = null;

	/** Default value of every preference a screen reads. */
	private static final Hashtable defaults = new Hashtable();

	static {
		defaults.put( "_3", new Integer( 100 ) );	// log size
		defaults.put( "_28", "" );					// connector options
		defaults.put( "_29", new Integer( 1 ) );	// verify server certificates
		defaults.put( "_31", new Integer( 1 ) );	// open a local view after connect
		defaults.put( "_33", new Integer( 900 ) );	// long-press time
		defaults.put( "_34", new Integer( 0 ) );	// font size
		defaults.put( "_35", new Integer( 300 ) );	// double-tap time
		defaults.put( "_36", new Integer( 5 ) );	// log level: no log
		defaults.put( "_46", new Integer( 1 ) );	// single-select lists
		defaults.put( "_47", new Integer( 0 ) );	// auto-scroll
		defaults.put( "_48", new Integer( 4 ) );	// sockets
		defaults.put( "_49", new Integer( 0 ) );	// keep-alive
		defaults.put( "_50", new Integer( 1 ) );	// socks tries
	}

	private boolean licensed = false;
	private int nextId = 0;
	private ButtonListener handler = null;
	private CommandSource handlerOwner = null;
	private FocusManager focusManager = null;

	// ---- preferences ---------------------------------------------------

	public static String getDefaultsResource()
	{
		return "defaults.dat";
	}

	/** Opens the preference store and fills in the defaults that are missing. */
	static synchronized CertificateStore getPreferences()
	{
		// Opened and loaded once, on first use. Synchronized so that concurrent first calls open
		// only one store.
		if ( prefs == null ) {
			prefs = new RmsStore( "settingsFTP", null );
			prefs.load();
		}
		return prefs;
	}

	/**
	 * A stored value wins. Otherwise the default is returned, or null for a key with neither.
	 */
	public static Object getPref( final String key )
	{
		final Object value = getPreferences().get( key );
		return value != null ? value : defaults.get( key );
	}

	/**
	 * Throws ClassCastException if the stored value is not an Integer. Returns null for a key with
	 * no value and no default.
	 */
	public static Integer getSetting( final String key )
	{
		return ( Integer ) getPref( key );
	}

	public static void setPref( final String key, final Object value )
	{
		// AppLauncher.execute passes null here to remove the app password.
		getPreferences().put( key, value );
	}

	public static void setSetting( final String key, final Object value )
	{
		setPref( key, value );
	}

	public static Object[] getSystemProperties()
	{
		// Returns {names, values}, with the values in the same order. A property the device lacks
		// gives null.
		final String[] names = { "microedition.platform", "microedition.configuration",
				"microedition.profiles", "microedition.locale", "microedition.encoding",
				"microedition.io.file.FileConnection.version" };
		final String[] values = new String[ names.length ];
		for ( int i = 0; i < names.length; i++ ) {
			values[ i ] = System.getProperty( names[ i ] );
		}
		return new Object[] { names, values };
	}

	// ---- MainMidletFTP's methods ---------------------------------------

	public abstract Task createTask( int label, CommandSource source, FileSystem defaultFs, Object[] args );

	public abstract String getAboutText();

	public abstract String getAppVersion();

	public abstract String getAppName();

	public abstract boolean isReady();

	public abstract void refresh();

	public abstract InputStream openResource( Object key );

	public abstract FileSystem createFileSystem( Bookmark bookmark ) throws CodedException;

	public abstract Connection openConnection( Bookmark bookmark, boolean control ) throws CodedException;

	public abstract CertificateStore getBookmarkStore();

	public abstract CertificateStore getSslCertStore();

	public abstract CertificateStore getSshFileStore();

	public abstract SeededRandom getRandom();

	public abstract InputStream wrapDecoding( InputStream in );

	public abstract InputStream wrapInflating( InputStream in );

	public abstract OutputStream wrapDeflating( OutputStream out );

	public abstract ButtonListener createCommandHandler( CommandSource source );

	public abstract void showCertificate( String name, CommandSource activity );

	public abstract void showPrivileges( int index, CommandSource activity );

	public abstract String[] getProtocols();

	public abstract String[] getCertificates() throws CodedException;

	public abstract String[] getHostKeys() throws CodedException;

	public abstract String[] getKeyFiles();

	public abstract String resolveCertificate( String certId ) throws CodedException;

	public abstract ItemListView createListView();

	public abstract CommandSource getActivity();

	public abstract void releaseResources();

	public abstract void exit();

	public abstract void storeData( byte[] data );

	public abstract boolean verifyMessage( byte[] message ) throws IOException;

	public abstract void setPassword( String password ) throws CodedException;

	public abstract void runScript( String script, Hashtable params, Task task ) throws CodedException;

	public abstract void removeEntry( int index, Task task ) throws CodedException;

	public abstract void removeKey( String name, Task task ) throws CodedException;

	public abstract String importKey( FileItem item, Task task ) throws CodedException;

	// ---- the names the callers use -------------------------------------

	/** The command handler of a controller (one per controller). */
	public ButtonListener bindTo( final CommandSource controller )
	{
		// Only the handler of the last controller asked for is kept. A different controller
		// replaces it, so alternating between two rebuilds the handler each time.
		synchronized ( this ) {
			if ( handler == null || handlerOwner != controller ) {
				handler = createCommandHandler( controller );
				handlerOwner = controller;
			}
			return handler;
		}
	}

	public ButtonListener getCommandListener( final CommandSource controller )
	{
		return bindTo( controller );
	}

	public Task dispatch( final int label, final SessionController controller, final Object fs, final Object[] args )
	{
		return createTask( label, controller, ( FileSystem ) fs, args );
	}

	public void editEntry( final int type, final CommandSource controller )
	{
		showPrivileges( type, controller );
	}

	public String getName()
	{
		return getAppName();
	}

	public String getProgramName()
	{
		return getAppName();
	}

	public String getVersion()
	{
		return getAppVersion();
	}

	public String loadSetting( final String name ) throws CodedException
	{
		return resolveCertificate( name );
	}

	public FileSystem openFileSystem( final Bookmark bookmark ) throws TaskException
	{
		try {
			return createFileSystem( bookmark );
		}
		catch ( TaskException e ) {
			// This catch has to stay first, or a TaskException would be wrapped again. Any other
			// CodedException becomes code 76 with the same message and cause.
			throw e;
		}
		catch ( CodedException e ) {
			throw new TaskException( 76, e.getMessage(), e );
		}
	}

	public Connection createConnection( final Bookmark bookmark, final boolean control ) throws CodedException
	{
		return openConnection( bookmark, control );
	}

	public SeededRandom getEntropy()
	{
		return getRandom();
	}

	public CertificateStore getCertificateStore()
	{
		return getSslCertStore();
	}

	/** App.resources.open(key). */
	public InputStream open( final Object key )
	{
		return openResource( key );
	}

	/** App.gzip.wrap(in): a gzip-decoding stream. */
	public InputStream wrap( final InputStream in )
	{
		return wrapDecoding( in );
	}

	public FocusManager getFocusManager()
	{
		if ( focusManager == null ) {
			// Created on first use and kept for later calls.
			focusManager = new FocusManager();
		}
		return focusManager;
	}

	/** App.instance.getItemRegistry().get(id): the controller's buttons. */
	public App getItemRegistry()
	{
		// Returns the app itself, so callers can chain get(id) on it.
		return this;
	}

	public Item get( final int id )
	{
		// Ids are resolved against the current activity's commands.
		return getActivity().getCommand( id );
	}

	/** App.instance.getIdSource().nextId(): unique ids. */
	public App getIdSource()
	{
		return this;
	}

	public synchronized String nextId()
	{
		// Yields id0, id1 and so on. Synchronized so no two callers get the same id. The counter
		// is an int, so after 2^31 ids it wraps to negative numbers.
		return "id" + ( nextId++ );
	}

	public App getResources()
	{
		return this;
	}

	public Drawable getDefaultIcon()
	{
		return null;
	}

	/** Every file view offers the editing commands (delete, rename, new folder, copy, paste). */
	public boolean isEditable()
	{
		return true;
	}

	/** Sync setups can be created and run. */
	public boolean isExpertMode()
	{
		return true;
	}

	public void killConnections()
	{
		releaseResources();
	}

	public void quit()
	{
		exit();
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	public void setLicensed( final boolean licensed )
	{
		this.licensed = licensed;
	}

	public boolean verifyLicense( final byte[] data ) throws IOException
	{
		// the real key check (verifyMessage) can't be rebuilt: no key is accepted
		return false;
	}

	public void applyLicense( final byte[] data )
	{
		storeData( data );
	}

	public void stopScript()
	{
	}

	public void updateMenu()
	{
	}
}
