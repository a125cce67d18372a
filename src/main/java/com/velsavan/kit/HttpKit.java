/*
 * Sends HTTP requests through one shared java.net.http client. post sends a URL-encoded form and
 * returns the body text, and download returns the body as a stream. Both return null for non-2xx
 * answers and for failures inside their try blocks, logging the failures with the URL.
 */
package com.velsavan.kit;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class HttpKit {

    /**
     * Shared by all calls; connecting times out after 10 seconds, and redirects are followed
     * except from HTTPS to HTTP.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * 以表单提交参数，返回响应内容；请求失败或状态码不是 2xx 时返回 null
     */
    static public String post(String url, Map<String, Object> params) {
        // Each key and value is UTF-8 form-encoded, and String.valueOf turns a null value into the
        // text null. For example, a: "x y" and b: 1 become a=x+y&b=1, in map order.
        String body = params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Integer division keeps only 200 to 299: 204/100 is 2, while 404/100 is 4.
            return response.statusCode() / 100 == 2 ? response.body() : null;
        } catch (Exception e) {
            // Catches IO errors, interruption and an invalid URL from URI.create, so these reach
            // callers as null.
            log.error("post {}", url, e);
            return null;
        }
    }

    /**
     * 下载内容；请求失败或状态码不是 2xx 时返回 null
     */
    static public InputStream download(String url) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() / 100 == 2) {
                // The caller owns the returned stream and must close it.
                return response.body();
            }
            // The body of a non-2xx answer is closed here, because no caller receives it.
            response.body().close();
            return null;
        } catch (Exception e) {
            log.error("download {}", url, e);
            return null;
        }
    }
}
