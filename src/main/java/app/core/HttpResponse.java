package app.core;

/**
 * The response of one request.
 */
public interface HttpResponse extends ResponseWriter {
}
