/*
 * Stands in for the native libXray proxy engine's socket protection callback (Go mobile binding),
 * which no registry serves. Called members only.
 */
package org.amnezia.vpn.protocol.xray.libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
