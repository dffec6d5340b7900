/*
 * Builds an Apache HttpClient that speaks HTTP/1.1 with UTF-8 content. It registers plain sockets
 * on port 80 and an instance of this class on 443, built from the SSLContext that acceptingContext
 * makes together with the library's allow-all hostname verifier. If building that instance throws,
 * the library's default SSL socket factory takes port 443 instead. Either way a client is
 * returned.
 */
package com.evtevan.csdk.common;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Accepts the API server's certificate, whoever signed it.
 */
@SuppressWarnings("deprecation")
public class COIMSSLSocketFactory extends SSLSocketFactory {

	public COIMSSLSocketFactory() throws Exception {
		super(acceptingContext(), ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	private static SSLContext acceptingContext() throws Exception {
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { tm }, new SecureRandom());
		return context;
	}

	/**
	 * Each call makes a new registry, connection manager and client; nothing is kept between
	 * calls.
	 */
	public static HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// SSLContext.getInstance or init can throw here; https then still works through the
		// default factory.
		try {
			registry.register(new Scheme("https", new COIMSSLSocketFactory(), 443));
		} catch (Exception e) {
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		}

		// A thread-safe manager, so the returned client can serve several threads at once.
		ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
		return new DefaultHttpClient(ccm, params);
	}
}
