// Stand-in of the host platform, written from this project's callers alone; not the host itself.
package kd.bos.bec.model;

import java.util.List;

/** A business event: its id and the ids of the records it carries. */
public class KDBizEvent {
    private final Long eventId;
    private final List<?> ids;

    public KDBizEvent(Long eventId, List<?> ids) {
        this.eventId = eventId;
        this.ids = ids;
    }

    public Long getEventId() {
        return eventId;
    }

    public List<?> getIds() {
        return ids;
    }
}
