package com.torvavo;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Apache FtpServer on this machine with the folders and users the app's FTP jobs expect:
 * Android_DriverUpdate/ (UpdateCheck: ReadMe.txt "version,md5,apk" and the APK, user and password
 * as UpdateCheck names them), Android/ (FD: files the centre asks the car to fetch) and
 * Android_Driver/ (FU: the car's uploads), both for the user taxiFTP with the password of the
 * centre's FU/FD line. Run:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.torvavo.FtpServerRun -Dexec.args="[port] [home] [taxiFTP password]"
 * (defaults 2121 target/ftp-home 12345678); point the app at it with the settings UpdateHost=127.0.0.1
 * and FTPPort=port.
 */
public class FtpServerRun {

	public static final String UPDATE_USER = "YOUR_FTP_USER";
	public static final String UPDATE_PASSWORD = "YOUR_FTP_PASSWORD";
	public static final String TAXI_USER = "taxiFTP";

	/** Starts a server on the port (0: a free one) with the folders under home; the bound port is port(server). */
	public static FtpServer start(int port, File home, String taxiPassword) throws Exception {
		for (String dir : new String[] { "Android_DriverUpdate", "Android", "Android_Driver" }) new File(home, dir).mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setPort(port);
		listenerFactory.setServerAddress("127.0.0.1");
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user(UPDATE_USER, UPDATE_PASSWORD, home));
		users.save(user(TAXI_USER, taxiPassword, home));
		serverFactory.setUserManager(users);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	public static int port(FtpServer server) {
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	static BaseUser user(String name, String password, File home) {
		BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		return user;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2121;
		File home = new File(args.length > 1 ? args[1] : "target/ftp-home");
		FtpServer server = start(port, home, args.length > 2 ? args[2] : "12345678");
		System.out.println("FTP server on port " + port(server) + ", home " + home.getAbsolutePath()
				+ ": users " + UPDATE_USER + " (update folder Android_DriverUpdate) and " + TAXI_USER
				+ " (FD folder Android, FU folder Android_Driver)");
	}
}
