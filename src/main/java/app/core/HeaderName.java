/*
 * Maps short constant names to header-name strings; code looks headers up through getName(), for
 * example h gives Content-Length and i gives Content-Type.
 */
package app.core;

/**
 * Common header names, warmed into the header-name cache by ServerBuilder.
 */
public enum HeaderName {
    a("Accept"),
    b("Accept-Encoding"),
    c("Accept-Language"),
    d("Authorization"),
    e("Cache-Control"),
    f("Connection"),
    g("Content-Disposition"),
    h("Content-Length"),
    i("Content-Type"),
    j("Cookie"),
    k("Host"),
    l("Keep-Alive"),
    n("Origin"),
    p("Referer"),
    q("Sec-WebSocket-Key"),
    r("Transfer-Encoding"),
    u("Upgrade"),
    y("User-Agent");

    private final String name;

    HeaderName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
