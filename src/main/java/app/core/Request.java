/*
 * Holds one decoded request as package-private fields that the decoder fills and ServerContext
 * reads; the case-insensitive TreeMap makes header lookups ignore case.
 */
package app.core;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One decoded HTTP request.
 */
public final class Request {
    String method;
    String path;
    String query;
    String protocol;
    final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    byte[] body;
    boolean keepAlive;
    Map<String, String[]> params;
    /**
     * Parsed on first use.
     */
    List<FormPart> parts;
}
