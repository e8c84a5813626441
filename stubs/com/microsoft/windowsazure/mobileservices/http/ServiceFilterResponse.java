/*
 * Stand-in for the Azure Mobile Apps Android client, which no registry serves: only the members
 * the project calls. The answer to an invokeApi call made with request headers: its body as text.
 */
package com.microsoft.windowsazure.mobileservices.http;

public interface ServiceFilterResponse {
    String getContent();
}
