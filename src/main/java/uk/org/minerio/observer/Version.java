package uk.org.minerio.observer;

/**
 * A dotted version string that is compared segment by segment.
 */
public final class Version {

    private final String wrapped;

    private Version(String wrapped) {
        this.wrapped = wrapped;
    }

    public static Version version(String wrapped) {
        return new Version(wrapped);
    }

    /**
     * Segments are compared left to right. A version that extends the other is later, and a
     * release is later than its -SNAPSHOT. If all segments are numerically equal, plain string
     * order decides, so "1.01" is not later than "1.1".
     */
    public boolean isLaterThan(Version other) {
        // if this.wrapped == foo.bar.baz, and that.wrapped == foo.bar, then this > that
        // if this.wrapped == foo.bar.0, and that.wrapped == foo.bar.0-SNAPSHOT, then this > that
        // if this.wrapped == foo.bar.8, and that.wrapped == foo.bar.9, then this < that
        // differing segments that are not numbers never count as later
        String[] ourParts = wrapped.split("\\.");
        String[] theirParts = other.wrapped.split("\\.");

        for (int i = 0; i < Math.max(ourParts.length, theirParts.length); i ++) {
            if (i >= ourParts.length) {
                return false;
            } else if (i >= theirParts.length) {
                return true;
            } else {
                String ours = ourParts[i];
                String theirs = theirParts[i];
                if (!ours.equals(theirs)) {
                    // For example, ours "2" against theirs "2-SNAPSHOT" means we are later.
                    if (theirs.equals(ours + "-SNAPSHOT")) {
                        return true;
                    } else if (ours.equals(theirs + "-SNAPSHOT")) {
                        return false;
                    } else {
                        int result;
                        try {
                            result = Integer.valueOf(ours).compareTo(Integer.valueOf(theirs));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            return false;
                        }
                        if (result < 0) {
                            return false;
                        } else if (result > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return wrapped.compareTo(other.wrapped) > 0;
    }

}
