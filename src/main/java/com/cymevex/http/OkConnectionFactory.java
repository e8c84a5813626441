/*
 * Opens HttpURLConnection objects through OkHttp's URL factory, reusing one base client when no
 * credentials are given. When basic or digest credentials arrive, a client is derived from that
 * base with an authenticator that picks the matching scheme. A decorator and an interceptor around
 * it share one cache, so later requests can send credentials up front.
 */
package com.cymevex.http;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * This ConnectionFactory implementation uses okHttp connections
 */
public class OkConnectionFactory implements HttpRequest.ConnectionFactory {

	private static OkConnectionFactory sharedInstance;
	/**
	 * Get a shared instance of the OkConnectionFactory
	 */
	public static OkConnectionFactory getSharedInstance() {
        if( sharedInstance == null )
            sharedInstance = new OkConnectionFactory();
        return sharedInstance;
    }

    /**
     * Shared by every authenticating client this factory derives, so authentication cached on one
     * connection is reused by later ones.
     */
    final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
	private OkHttpClient client;

	/**
	 * Create connection factory
	 */
	public OkConnectionFactory() {
		// Clients derived via newBuilder share this client's connection pool, so clearConnections
		// also drops their pooled connections.
		client = new OkHttpClient.Builder().build();
	}

	/**
	 * Is this the instance returned by {@link #getSharedInstance()}
	 */
	public boolean isShared() {
		return this == sharedInstance;
	}

	@Override
	public HttpURLConnection create(URL url, Credentials basicCredentials, Credentials digestCredentials) {
		// Without credentials the base client is used as is, avoiding a new client per call.
		OkHttpClient connectionClient = client;
		DigestAuthenticator digestAuth = getDigestAuth( digestCredentials );
		BasicAuthenticator basicAuth = getBasicAuth( basicCredentials );

		if( digestAuth != null || basicAuth != null ) {
			connectionClient = authenticatingBuilder( basicAuth, digestAuth ).build();
		}

		return new OkUrlFactory(connectionClient).open(url);
	}

	@Override
	public HttpURLConnection create(URL url, Credentials basicCredentials, Credentials digestCredentials, Proxy proxy) {
		// A derived builder is always needed here, because the proxy must be set per call.
		OkHttpClient.Builder builder = client.newBuilder();
		DigestAuthenticator digestAuth = getDigestAuth( digestCredentials );
		BasicAuthenticator basicAuth = getBasicAuth( basicCredentials );

		if( digestAuth != null || basicAuth != null ) {
			// authenticatingBuilder also starts from client.newBuilder(), so replacing the builder
			// loses no base settings before the proxy is applied.
			builder = authenticatingBuilder( basicAuth, digestAuth );
		}

		return new OkUrlFactory(builder.proxy(proxy).build()).open(url);
	}

	private DigestAuthenticator getDigestAuth( Credentials credentials ) {
		if( credentials == null )
			return null;

		return new DigestAuthenticator( credentials );
	}

	private BasicAuthenticator getBasicAuth( Credentials credentials ) {
		if( credentials == null )
			return null;

		return new BasicAuthenticator( credentials );
	}

	/**
	 * Clears the current connection cache
	 */
	public void clearConnections() {
		client.connectionPool().evictAll();
	}

	private OkHttpClient.Builder authenticatingBuilder(BasicAuthenticator basicAuth, DigestAuthenticator digestAuth) {
		// Each authenticator is registered under its scheme name; when both credentials are given,
		// both are registered and the server's challenge chooses between them.
		DispatchingAuthenticator.Builder builder = new DispatchingAuthenticator.Builder();
		if( basicAuth != null )
			builder.with( "basic", basicAuth );
		if( digestAuth != null )
			builder.with( "digest", digestAuth );

		DispatchingAuthenticator dispatchingAuth = builder.build();

		return client.newBuilder()
			.authenticator(new CachingAuthenticatorDecorator(dispatchingAuth, authCache))
			.addInterceptor(new AuthenticationCacheInterceptor(authCache));
	}
}
