package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java.security.Security;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An Apache FtpServer on 127.0.0.1 with user "tester"/"secret" and a temporary home folder; with
 * TLS, explicit TLS 1.0 (AUTH TLS) on the control and data connections, certificate CN=localhost.
 * For a manual try: main(port, home folder[, "tls"]).
 */
public class FtpTestServer
{
	/**
	 * Files placed here are what the FTP user sees at its root.
	 */
	final File home;

	final int port;

	/** The command lines the server received, in order. */
	final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	/** main: print each command line received. */
	private static boolean echo;

	private final FtpServer server;

	FtpTestServer() throws Exception
	{
		this(0, null, false);
	}

	FtpTestServer(int fixedPort, File folder, boolean tls) throws Exception
	{
		// With no folder given, a temp file is made and then deleted to get an unused name, which
		// mkdirs turns into the home folder.
		home = folder != null ? folder : File.createTempFile("ftphome", "");
		if (folder == null)
		{
			home.delete();
		}
		home.mkdirs();
		// Binding port 0 picks a free port, while a fixed port binds as given; the probe socket is
		// closed and its number handed to the listener.
		ServerSocket probe = new ServerSocket(fixedPort);
		port = probe.getLocalPort();
		probe.close();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		if (tls)
		{
			// the JDK disables TLSv1 and TLS_RSA_* by default
			Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3, RC4, DES, NULL, anon, DH keySize < 1024");
			SslConfigurationFactory ssl = new SslConfigurationFactory();
			ssl.setKeystoreFile(new File(FtpTestServer.class.getResource("tls-localhost.p12").toURI()));
			ssl.setKeystoreType("PKCS12");
			ssl.setKeystorePassword("secret");
			// With implicit SSL off, the client starts in plain text and switches with AUTH TLS;
			// the data connections use the same key and protocol.
			ssl.setSslProtocol("TLSv1");
			SslConfiguration sslConfig = ssl.createSslConfiguration();
			listener.setSslConfiguration(sslConfig);
			listener.setImplicitSsl(false);
			DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
			data.setSslConfiguration(sslConfig);
			listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		}
		factory.addListener("default", listener.createListener());
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("record", new DefaultFtplet() {
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request) {
				// Each command is recorded before the server handles it, and DEFAULT lets it go
				// ahead as usual.
				commands.add(request.getRequestLine());
				if (echo) {
					System.out.println("> " + request.getRequestLine());
				}
				return FtpletResult.DEFAULT;
			}
		});
		factory.setFtplets(ftplets);

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// The user file sits beside the home folder, named after it plus .users, and is removed
		// when the JVM exits.
		File userFile = new File(home.getParentFile(), home.getName() + ".users");
		userFile.createNewFile();
		userFile.deleteOnExit();
		users.setFile(userFile);
		factory.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName("tester");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		List<Authority> auth = new ArrayList<Authority>();
		// WritePermission allows the uploads, renames and deletes that the tests perform.
		auth.add(new WritePermission());
		user.setAuthorities(auth);
		factory.getUserManager().save(user);

		server = factory.createServer();
		server.start();
	}

	void write(String path, String text) throws IOException
	{
		File f = new File(home, path);
		// Parent folders are created first, so a path such as docs/one.txt works on an empty home.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	Bookmark bookmark(String password)
	{
		// Host and port point at this server and the user is tester; the given password is stored
		// as it is.
		Bookmark bm = new Bookmark(Bookmark.TYPE_FTP);
		bm.set(Bookmark.HOST, "127.0.0.1");
		bm.set(Bookmark.PORT, String.valueOf(port));
		bm.set(Bookmark.KEY_USER, "tester");
		bm.set(Bookmark.KEY_PASSWORD, password);
		return bm;
	}

	void stop()
	{
		server.stop();
	}

	public static void main(String[] args) throws Exception
	{
		echo = true;
		// The arguments are the port, the home folder and optionally "tls"; echo makes each
		// command print as it arrives.
		FtpTestServer s = new FtpTestServer(Integer.parseInt(args[0]), new File(args[1]),
				args.length > 2 && args[2].equals("tls"));
		System.out.println("FTP server on 127.0.0.1:" + s.port + ", user tester, password secret, home " + s.home);
	}
}
