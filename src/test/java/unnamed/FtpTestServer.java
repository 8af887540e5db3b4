package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** An Apache FtpServer on 127.0.0.1 with user "tester"/"secret" and a temporary home folder. */
class FtpTestServer
{
	final File home;

	final int port;

	private final FtpServer server;

	FtpTestServer() throws Exception
	{
		home = File.createTempFile("ftphome", "");
		home.delete();
		home.mkdirs();
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());

		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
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
		auth.add(new WritePermission());
		user.setAuthorities(auth);
		factory.getUserManager().save(user);

		server = factory.createServer();
		server.start();
	}

	void write(String path, String text) throws IOException
	{
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	Bookmark bookmark(String password)
	{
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
}
