/*
 * Pairs a unit's host name with its port, unchecked; Hosts converts it to and from text.
 */
package uk.org.minerio.control;

/** A camera unit's address. */
public final class Host {
    public final String name;
    public final int port;

    public Host(String name, int port) {
        this.name = name;
        this.port = port;
    }
}
