package uk.org.minerio.event;

import java.util.EventListener;

/** Told of each comment that a unit sends. */
public interface CommentListener extends EventListener {
    void processCommentEvent(CommentEvent comment);
}
