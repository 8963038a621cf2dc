package uk.org.minerio.event;

import java.util.EventObject;
import java.util.regex.*;

/** A comment from a unit, which may carry a GPS position such as "LAT=53:19:57.97N LON=2:38:28.95W". */
public class CommentEvent extends EventObject {
    private final String comment;

    public CommentEvent(Object source, String comment) {
        super(source);
        this.comment = comment;
    }

    public String getLattitude() {
        return word("LAT=");
    }

    public String getLongitude() {
        return word("LON=");
    }

    /** The word after the key, or "" when the comment has none. */
    private String word(String key) {
        Matcher m = Pattern.compile("\\b" + key + "(\\S+)").matcher(comment);
        return m.find() ? m.group(1) : "";
    }
}
