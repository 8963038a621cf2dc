package uk.org.minerio.control;

/** The protocols that a unit speaks. */
public enum Protocol {
    HTTP("http://");

    private final String prefix;

    Protocol(String prefix) {
        this.prefix = prefix;
    }

    public String prependTo(String hostString) {
        return prefix + hostString;
    }
}
