package com.dralatro.screencastpro;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

// Stand-in for the two hosts the app reaches: the setup host (http://www.setup-host.example/setup.php)
// and the module host (https://downloads.example/ffmpegdroid/lollipop/ffmpeg.zip). It serves both on
// 127.0.0.1, port 80 (http) and 443 (https): stubs/hosts points the names here
// (-Djdk.net.hosts.file), and the key that the build makes with keytool, the JVM's trust store
// (javax.net.ssl.trustStore), is its TLS key. ffmpeg.zip holds one entry "ffmpeg", the ffmpeg
// stand-in. Anything else is 404. It keeps each request's path and query in requests.
public class StandInHost
{
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static boolean started = false;

	public static synchronized void start() throws Exception
	{
		if (started)
			return;

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("ffmpeg"));
		out.write(Files.readAllBytes(Paths.get("stubs/res/raw/ffmpeg")));
		out.close();
		final byte[] module = zip.toByteArray();

		HttpHandler handler = exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			requests.add(exchange.getRequestURI().toString());
			byte[] body = path.equals("/setup.php") ? "OK\n".getBytes() : path.equals("/ffmpegdroid/lollipop/ffmpeg.zip") ? module : null;
			if (body == null)
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		};

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", handler);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", handler);
		https.start();
		started = true;
	}
}
