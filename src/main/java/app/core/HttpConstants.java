/*
 * Shared status values, each pairing a code with its reason phrase, such as 302 Found.
 */
package app.core;

public interface HttpConstants {
    Headers SWITCHING = new Headers(101, "Switching Protocols");
    Headers OK = new Headers(200, "OK");
    Headers REDIRECT = new Headers(302, "Found");
    Headers BAD_REQUEST = new Headers(400, "Bad Request");
    Headers ERROR = new Headers(500, "Internal Server Error");
}
