/*
 * Stands in for the native libXray proxy engine's log callback (Go mobile binding), which no
 * registry serves. Called members only.
 */
package org.amnezia.vpn.protocol.xray.libXray;

public interface Logger {
    long write(byte[] message);

    void error(String message);

    void warning(String message);
}
