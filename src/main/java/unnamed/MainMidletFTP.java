/*
 * MIDlet entry point for an FTP client; it also serves as the application context that builds
 * controllers, launchers, sessions and file systems. On its first call, startApp shows a splash
 * screen and starts the launcher on its own thread; later calls resume the controller that
 * pauseApp paused. The RMS-backed stores are opened lazily on first access. The SSH file store
 * carries 32 random bytes from one run to the next through saveRandomBuffer and
 * restoreRandomBuffer. Both shutdown and destroyApp save those bytes, close sessions, clear the
 * resource cache and cancel the shared timer before signalling destruction.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidletFTP
	extends App
	implements AppContext
{
	
	private Logger		logger			= null;
	private boolean		started			= false;
	private Display		display			= null;
	private boolean		paused			= false;
	private CommandSource		controller		= null;
	private boolean		busy			= false;
	private Object		lock			= null;
	private SplashCanvas		splashScreen	= null;
	/**
	 * Shared timer, cancelled on either exit path; volatile so that every thread sees the same
	 * instance.
	 */
	private volatile Timer		timer			= new Timer();
	/**
	 * Used only as the class whose getResourceAsStream loads resources in openResource.
	 */
	private ArrayUtils				utils			= new ArrayUtils();
	private boolean		ready			= false;
	private boolean		verbose			= false;
	private SeededRandom		random			= null;
	private String		appName			= null;
	
	private CertificateStore sslCertStore = null;
	private CertificateStore bookmarkStore = null;
	private CertificateStore sshFileStore;
	
	public Logger getLogger() {
		return logger;
	}

	public SplashCanvas getSplashScreen() {
		return splashScreen;
	}

	public InputStream wrapDecoding( final InputStream in )
	{
		return new DecodingInputStream( in );
	}
	
	public InputStream wrapInflating( final InputStream in )
	{
		return new InflatingInputStream( in, false );
	}

	public OutputStream wrapDeflating( final OutputStream out )
	{
		return new DeflatingOutputStream( out, -1 );
	}

	
	
	public void runScript( final String script, final Hashtable	params, final Task task )
			throws CodedException
	{
	}
	
	public void refresh() {
		
	}

	public void removeEntry(int index, final Task task)
			throws CodedException
	{	
	}

	public void showPrivileges( int index, final CommandSource activity ) {
		
	}
	
	/**
	 * Loads the named certificate and shows its details in a dialog whose commands are replaced by
	 * command 8 alone. A missing certificate is logged and nothing is shown, and any exception is
	 * logged rather than thrown.
	 */
	public void showCertificate(String name, CommandSource activity) {
		try {
			

			// load certificate...
			Certificate cert = CertificateVerifier.loadCertificate( name );
			if ( cert == null ) {
				
				logger.warn( "no such cert: " + name );
				
				return;
			}

			// get panel from activity...
			final DisplayPanel panel = activity.createTitledDialog( name, CertificateVerifier.certificateDetails( cert ) );
			( ( CommandPanel ) panel.getSource() ).clearCommands();
			( ( CommandPanel ) panel.getSource() ).addCommand( activity.getCommand( 8 ) );
			activity.showPanel( panel, false );
			
			
		}
		catch ( Exception e ) {
			logger.info( "failed to display certificate: " + name, e );
		}
	}
	
	public String importKey( final FileItem item, final Task task )
			throws CodedException
	{
		return null;
	}
	
	public void removeKey( final String name, final Task task )
		throws CodedException
	{
		
	}
	
	public String getAppName() 
	{
		return "NordwaveFTP";
	}

	/**
	 * Creates one SeededRandom on first use, so restored seed material and later draws go to the
	 * same generator.
	 */
	public SeededRandom getRandom() {
		
		if ( random == null ) {
			random = new SeededRandom();
		}
		
		return random;
	}

	public void setSplashScreen( SplashCanvas splashScreen ) {
		this.splashScreen = splashScreen;
	}

	public String[] getProtocols()
	{
		return new String[] {
			Bookmark.getTypeName( Bookmark.TYPE_SECURE ),
			Bookmark.getTypeName( Bookmark.TYPE_FTP )
		};
	}
	
	public String getAboutText()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "Nordwave FTP Client\n" );
		buf.append( "Version: " );		
		buf.append( App.instance.getAppVersion() );
		buf.append( "\n" );
		
		buf.append( "Freeware!" );
		
		buf.append( "\n" + ( char ) 0xA9 + " Nordwave Ltd. & Co. KG" );
		
		return buf.toString();
	}
	
	public void setLogger( Logger  logger )
	{
		this.logger = logger;
	}

	public void createActivity()
	{
		controller = new SessionController( this, false );
	}
	
	public String[] getHostKeys()
		throws CodedException
	{
		return null;
	}
	
	public String[] getKeyFiles()
	{
		return null;
	}
	
	public ButtonListener createCommandHandler( final CommandSource source ) {
		
		return new UserCommandHandler( source );
	}

	public String[] getCertificates() throws CodedException
	{
		return CertificateVerifier.listStoredNames();
	}

	public Connection openConnection( Bookmark bookmark, boolean control ) throws CodedException {
		
		return new DirectConnection( null, bookmark );
	}

	public String resolveCertificate( String certId ) throws CodedException {
		
		return null;
	}

	/**
	 * Reseeds, draws 32 bytes and stores them under a fixed key, so that restoreRandomBuffer can
	 * add them as seed on the next start. Calling getRandom() first ensures random is non-null at
	 * nextBytes.
	 */
	public void saveRandomBuffer() {
		
		byte[] randomBuffer = new byte[32];

		getRandom().reseed();
		
		random.nextBytes( randomBuffer );
		getSshFileStore().put( "randombuffer_23414236", randomBuffer );
		getSshFileStore().save();
	}

	/**
	 * A missing entry becomes an empty array, and only a non-empty array is added as seed, so a
	 * first run adds no stored seed.
	 */
	public void restoreRandomBuffer() {
		
		Object item = getSshFileStore().get( "randombuffer_23414236" );
		
		byte[] randomBuffer;
		if ( item == null ) {
			
			randomBuffer = new byte[ 0 ];
		}
		else {
			
			randomBuffer = ( byte[] ) item;
		}
		
		if ( randomBuffer.length != 0 ) {
			getRandom().addSeed( randomBuffer );
		}
	}

	public Launcher createLauncher() {
		
		return new AppLauncher( this );
	}

	/**
	 * Runs a new AppLauncher with the given password, separate from the launcher thread started in
	 * startApp.
	 */
	public void setPassword( String password )
		throws CodedException
	{
		( new AppLauncher( this ) ).execute( password );
	}
	
	public boolean verifyMessage( final byte[] message )
		throws IOException
	{
		return true;
	}

	public void storeData( final byte[] data )
	{		
	}
	
	public Request createRequest( byte[] requestTemplate ) {
		
		return new TemplateRequest( requestTemplate );
	}
	
	public Task createTask( int label, CommandSource source,
			FileSystem defaultFs, Object[] args )
	{
		return new SyncTask( label, source, defaultFs, args );
	}
	
	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose( boolean verbose ) {
		this.verbose = verbose;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady( boolean ready ) {
		this.ready = ready;
	}

	/**
	 * Appending "" turns a missing MIDlet-Version property into the string "null" instead of a
	 * null reference.
	 */
	public String getAppVersion() {
		return getAppProperty( "MIDlet-Version" ) + "";
	}

	public Timer getTimer() {
		return timer;
	}

	/**
	 * Saving the random buffer is wrapped so that a storage failure cannot stop resources from
	 * being released and the timer from being cancelled.
	 */
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		if (logger != null)
			logger.info("destroyApp()");

		try {
			saveRandomBuffer();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		releaseResources();

		timer.cancel();
		notifyDestroyed();
	}

	/**
	 * The controller exists only after createActivity, so it is paused only if that has run.
	 */
	protected void pauseApp() {
		
		paused = true;
		
		// Pause threads and live-updates
		if ( controller != null ) {
			controller.pause();
		}
	}

	/**
	 * The started flag separates the first launch from resumes. The display must be fetched before
	 * the splash is shown, and the launcher thread is started only once.
	 */
	protected void startApp() throws MIDletStateChangeException 
	{
		if (!started)
		{
			display = Display.getDisplay( this );
			splashScreen = new SplashCanvas( this, "splash120.png" );
			
			//show splash screen
			getDisplay().setCurrent( splashScreen );
			started = true;
			
			( new Thread( createLauncher() ) ).start();
		}
		else {
			paused = false;
			
			// Resume threads and live-updates
			if ( controller != null ) {
				controller.resume();
			}
		}
	}

	public void exit() {
		
		shutdown();
	}
	
	
	/**
	 * Closes every bookmark session and clears the resource cache; both shutdown and destroyApp
	 * call this.
	 */
	public void releaseResources() {
		
		BookmarkSession.closeAll();
		ResourceCache.clear();
	}

	/**
	 * Follows the same steps as destroyApp but without logging; exit delegates here.
	 */
	public void shutdown() {
		
		try {
			saveRandomBuffer();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		releaseResources();
		timer.cancel();
		notifyDestroyed();
	}

	/**
	 * Opened without a defaults resource, whereas the bookmark and SSH stores are seeded from
	 * App.getDefaultsResource().
	 */
	public CertificateStore getSslCertStore() {
		
		if ( sslCertStore == null ) {
			sslCertStore = new RmsStore( "sslcertsFTP", null );
		}
		
		return sslCertStore;
	}

	public Display getDisplay() {
		return display;
	}

	public CertificateStore getBookmarkStore() {
		if ( bookmarkStore == null ) {
			bookmarkStore = new RmsStore( "bookmarksFTP", openResource( App.getDefaultsResource() ) );
		}

		return bookmarkStore;
	}

	public CertificateStore getSshFileStore() {
		if ( sshFileStore == null ) {
			sshFileStore = new RmsStore( "sshfilesFTP", openResource( App.getDefaultsResource() ) );
		}
		
		return sshFileStore;
	}
	
	public Session createSession( Bookmark bookmark, Connection tunnel ) {
		
		return new BookmarkSession( bookmark, tunnel );
	}

	/**
	 * Adds a leading "/" so that the path resolves from the root of the classpath; for example,
	 * key "defaults.txt" loads "/defaults.txt". Failures are logged and return null.
	 */
	public InputStream openResource( Object key ) {
		
		InputStream in = null;

		try {
			String resourcePath = key.toString();
			if ( !resourcePath.startsWith( "/" ) ) {
				resourcePath = "/" + resourcePath;
			}

			// load resource as stream
			if ( logger.isDebugEnabled() ) {
				logger.debug( "load resource: " + resourcePath );
			}

			in = utils.getClass().getResourceAsStream( resourcePath );
		}
		catch ( Exception e ) {
			logger.info( "failed to access resource: " + key, e );
			e.printStackTrace();
		}

		return in;
	}

	/**
	 * Chooses by the bookmark's type byte: FTP gives a PlainFileSystem and secure gives a
	 * SecureFileSystem. Any other byte raises a RuntimeException that names it.
	 */
	public FileSystem createFileSystem( final Bookmark bookmark ) throws CodedException {
		
		if ( bookmark.getType().byteValue() == Bookmark.TYPE_FTP.byteValue() ) {
			return new PlainFileSystem( bookmark );
		}
		if ( bookmark.getType().byteValue() == Bookmark.TYPE_SECURE.byteValue() ) {
			return new SecureFileSystem( bookmark );
		}

		throw new RuntimeException( "invalid type " + bookmark.getType().byteValue() );
	}
	
	public CommandSource getActivity() {
		
		return controller;
	}
	
	public ItemListView createListView() {
		
		return new ItemListView( "" );
	}
	
}
