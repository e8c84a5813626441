package com.cymevex.http;

import com.burgstaller.okhttp.digest.Credentials;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * HTTP request helpers; holds the factory type that opens their connections.
 */
public class HttpRequest {

	/**
	 * Opens connections that answer basic or digest challenges with the given credentials
	 * (either may be null).
	 */
	public interface ConnectionFactory {
		HttpURLConnection create(URL url, Credentials basicCredentials, Credentials digestCredentials);

		HttpURLConnection create(URL url, Credentials basicCredentials, Credentials digestCredentials, Proxy proxy);
	}
}
