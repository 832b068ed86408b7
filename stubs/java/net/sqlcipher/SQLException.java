/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException: SQLCipher is served only as an Android AAR
 * whose native libraries don't load here.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}
