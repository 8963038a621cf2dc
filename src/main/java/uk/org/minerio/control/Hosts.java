/*
 * Converts a Host to "name:port" text and parses that text back into a Host.
 */
package uk.org.minerio.control;

import fj.F;

/** Conversions between hosts and their "name:port" form. */
public final class Hosts {
    public static final F<Host, String> toString = new F<Host, String>() {
        @Override
        public String f(Host host) {
            return host.name + ":" + host.port;
        }
    };

    /**
     * Splits at the last colon, so "cam:8080" gives name "cam" and port 8080; text with no colon
     * throws, and so does a non-numeric port.
     */
    public static Host parse(String nameAndPort) {
        int colon = nameAndPort.lastIndexOf(':');
        return new Host(nameAndPort.substring(0, colon), Integer.parseInt(nameAndPort.substring(colon + 1)));
    }
}
