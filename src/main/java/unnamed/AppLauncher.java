package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Starts the application behind the splash screen: the application singletons, the
 * logger, the preferences, the random seed, the app password, the controller and its
 * main menu. Also stores the app password (execute).
 */
public class AppLauncher implements Launcher, CommandListener
{
	/** Preference key of the app password's SHA-1 digest. */
	private static final String PASSWORD_KEY = "_pw";

	private final MainMidletFTP ctx;

	private final Command okCommand = new Command( "Ok", Command.OK, 1 );
	private final Command exitCommand = new Command( "Exit", Command.EXIT, 2 );
	private final int[] answerLock = new int[ 1 ];
	private Command answer = null;

	public AppLauncher( final MainMidletFTP ctx )
	{
		this.ctx = ctx;
	}

	public void run()
	{
		Logger logger = null;
		try {
			// The singletons are set first, because everything after them reaches the MIDlet
			// through App.
			App.instance = ctx;
			App.services = ctx;
			App.resources = ctx;
			App.gzip = ctx;

			logger = Logger.getLogger( AppLauncher.class );
			ctx.setLogger( Logger.getLogger( MainMidletFTP.class ) );

			// Log level and cache size come from the preferences (defaults 5 and 100), so the
			// preference store is first opened here.
			Logger.setLogLevel( App.getSetting( "_36" ).intValue() );
			Logger.setCacheSize( App.getSetting( "_3" ).intValue() );

			final Object key = App.getPref( "_42" );
			if ( key instanceof byte[] && ctx.verifyLicense( ( byte[] ) key ) ) {
				ctx.setLicensed( true );
			}

			ctx.restoreRandomBuffer();
			Platform.init( ctx );

			// The controller is created only after the password is accepted.
			if ( !askPassword() ) {
				ctx.exit();
				return;
			}

			ctx.createActivity();
			final SessionController controller = ( SessionController ) ctx.getActivity();
			controller.switchState( controller.createView( 1 ), true, 1 );

			ctx.setReady( true );
			ctx.setSplashScreen( null );
		}
		catch ( Throwable t ) {
			if ( logger != null ) {
				logger.error( "start failed", t );
			}
			t.printStackTrace();
			// The alert stays 3 seconds, and the thread sleeps as long so it is seen before exit.
			final Alert alert = new Alert( "Error", "Start failed: " + t, null, AlertType.ERROR );
			alert.setTimeout( 3000 );
			ctx.getDisplay().setCurrent( alert );
			try {
				Thread.sleep( 3000 );
			}
			catch ( InterruptedException e ) {
			}
			ctx.exit();
		}
	}

	/**
	 * Asks for the app password if one is set, until it is right or the user exits.
	 * 
	 * @return false if the user chose Exit.
	 */
	private boolean askPassword()
	{
		final Object stored = App.getPref( PASSWORD_KEY );
		// A missing value, or one that is not a byte[], means no password is set.
		if ( !( stored instanceof byte[] ) ) {
			return true;
		}

		String title = "Password";
		while ( true ) {
			final TextBox box = new TextBox( title, "", 64, TextField.PASSWORD );
			box.addCommand( okCommand );
			box.addCommand( exitCommand );
			box.setCommandListener( this );
			synchronized ( answerLock ) {
				// Cleared before the box is shown, so an earlier command is not taken as the
				// answer. The loop also covers wakeups without an answer.
				answer = null;
				ctx.getDisplay().setCurrent( box );
				while ( answer == null ) {
					try {
						answerLock.wait();
					}
					catch ( InterruptedException e ) {
						// An interruption counts as Exit.
						return false;
					}
				}
			}
			if ( answer == exitCommand ) {
				return false;
			}
			if ( isPassword( box.getString() ) ) {
				ctx.getDisplay().setCurrent( ctx.getSplashScreen() );
				return true;
			}
			// A wrong entry shows a fresh empty box. There is no limit on tries.
			title = "Wrong password";
		}
	}

	/**
	 * Tells whether the text is the stored app password (true when none is set).
	 */
	boolean isPassword( final String text )
	{
		final Object stored = App.getPref( PASSWORD_KEY );
		// Compares SHA-1 digests, the form that execute stores.
		return !( stored instanceof byte[] ) || ArrayUtils.areEqual( digest( text ), ( byte[] ) stored );
	}

	public void commandAction( final Command c, final Displayable d )
	{
		synchronized ( answerLock ) {
			answer = c;
			answerLock.notifyAll();
		}
	}

	/**
	 * Stores the app password (an empty one removes it).
	 */
	public void execute( final String password ) throws CodedException
	{
		try {
			// A null or empty password removes the stored digest. The settings are saved in either
			// case.
			if ( password == null || password.length() == 0 ) {
				App.setPref( PASSWORD_KEY, null );
			}
			else {
				App.setPref( PASSWORD_KEY, digest( password ) );
			}
			AppController.getSettings().save();
		}
		catch ( RuntimeException e ) {
			// A runtime failure while storing or saving becomes code 76.
			throw new CodedException( 76, "password not stored", e );
		}
	}

	private static byte[] digest( final String text )
	{
		final ByteSink sha1 = new ByteSink( 1 );
		final byte[] data = ArrayUtils.toBytes( text );
		sha1.update( data, 0, data.length );
		final byte[] out = new byte[ sha1.getDigestSize() ];
		sha1.doFinal( out, 0 );
		return out;
	}
}
