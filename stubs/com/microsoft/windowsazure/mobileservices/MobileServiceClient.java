/*
 * Stand-in for the Azure Mobile Apps Android client, which no registry serves: only the members
 * the project calls. Each call is a real HTTP request over the OkHttp 2 client that the factory
 * given to setAndroidHttpClientFactory makes: the API name is the path under the backend URL, the parameters are the query, a JSON body
 * is sent as is, request headers are added, and the current user's token goes in the Authorization header. The answer comes
 * through a ListenableFuture completed on the main looper.
 *
 * The system property "credential.backend.url" (default http://127.0.0.1:8090/, where
 * standin.CredentialBackend listens) takes the place of the URL the app names.
 */
package com.microsoft.windowsazure.mobileservices;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.authentication.MobileServiceUser;
import com.microsoft.windowsazure.mobileservices.http.OkHttpClientFactory;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

public class MobileServiceClient {
    public static final String BACKEND_URL_PROPERTY = "credential.backend.url";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final HttpUrl backendUrl;
    private OkHttpClient httpClient = new OkHttpClient();
    private MobileServiceUser currentUser;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MobileServiceClient(String backendUrl, Context context) {
        this.backendUrl = HttpUrl.parse(System.getProperty(BACKEND_URL_PROPERTY, "http://127.0.0.1:8090/"));
    }

    public void setAndroidHttpClientFactory(OkHttpClientFactory factory) {
        httpClient = factory.createOkHttpClient();
    }

    public MobileServiceUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(MobileServiceUser user) {
        currentUser = user;
    }

    public ListenableFuture<JsonElement> invokeApi(String apiName, JsonElement body, String httpMethod,
                                                   List<Pair<String, String>> parameters) {
        return call(apiName, httpMethod, parameters, RequestBody.create(JSON, body.toString()), null, JsonElement.class);
    }

    public <E> ListenableFuture<E> invokeApi(String apiName, String httpMethod, List<Pair<String, String>> parameters,
                                             Class<E> clazz) {
        return call(apiName, httpMethod, parameters, null, null, clazz);
    }

    /**
     * Sends the content (may be null) with the given request headers; the answer is the body as text.
     */
    public ListenableFuture<ServiceFilterResponse> invokeApi(String apiName, byte[] content, String httpMethod,
                                                             List<Pair<String, String>> requestHeaders,
                                                             List<Pair<String, String>> parameters) {
        return call(apiName, httpMethod, parameters, content == null ? null : RequestBody.create(JSON, content),
                requestHeaders, ServiceFilterResponse.class);
    }

    /**
     * Asks the backend for a new token for the current user; the answer is {"user", "token"}.
     */
    public ListenableFuture<MobileServiceUser> refreshUser() {
        SettableFuture<MobileServiceUser> result = SettableFuture.create();
        ListenableFuture<JsonObject> answer = call(".auth/refresh", "GET", null, null, null, JsonObject.class);
        answer.addListener(() -> {
            try {
                JsonObject json = answer.get();
                MobileServiceUser user = new MobileServiceUser(json.get("user").getAsString());
                user.setAuthenticationToken(json.get("token").getAsString());
                result.set(user);
            } catch (Exception e) {
                result.setException(e.getCause() == null ? e : e.getCause());
            }
        }, Runnable::run);
        return result;
    }

    private <E> ListenableFuture<E> call(String apiName, String httpMethod, List<Pair<String, String>> parameters,
                                         RequestBody body, List<Pair<String, String>> headers, Class<E> clazz) {
        HttpUrl.Builder url = backendUrl.resolve(apiName).newBuilder();
        if (parameters != null) {
            for (Pair<String, String> parameter : parameters) {
                url.addQueryParameter(parameter.first, parameter.second);
            }
        }
        if (body == null && !"GET".equals(httpMethod) && !"DELETE".equals(httpMethod)) {
            body = RequestBody.create(JSON, "");
        }
        Request.Builder request = new Request.Builder().url(url.build()).method(httpMethod, body);
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                request.header(header.first, header.second);
            }
        }
        if (currentUser != null && currentUser.getAuthenticationToken() != null) {
            request.header("Authorization", "Bearer " + currentUser.getAuthenticationToken());
        }

        SettableFuture<E> result = SettableFuture.create();
        httpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                mainHandler.post(() -> result.setException(e));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String text = response.body().string();
                if (!response.isSuccessful()) {
                    IOException e = new IOException("HTTP " + response.code() + ": " + text);
                    mainHandler.post(() -> result.setException(e));
                    return;
                }
                try {
                    E value = clazz == ServiceFilterResponse.class ? clazz.cast((ServiceFilterResponse) () -> text)
                            : new Gson().fromJson(text, clazz);
                    mainHandler.post(() -> result.set(value));
                } catch (RuntimeException e) {
                    mainHandler.post(() -> result.setException(e));
                }
            }
        });
        return result;
    }
}
