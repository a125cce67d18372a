/*
 * Pairs a byte array with an int length through two accessors.
 */
package app.core;

public interface SizedBytes {

    int length();

    byte[] bytes();

}
