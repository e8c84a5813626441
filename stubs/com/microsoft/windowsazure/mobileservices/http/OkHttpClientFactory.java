/*
 * Stand-in for the Azure Mobile Apps Android client, which no registry serves: only the members
 * the project calls. Makes the OkHttp 2 client that MobileServiceClient sends its requests with.
 */
package com.microsoft.windowsazure.mobileservices.http;

import com.squareup.okhttp.OkHttpClient;

public interface OkHttpClientFactory {
    OkHttpClient createOkHttpClient();
}
