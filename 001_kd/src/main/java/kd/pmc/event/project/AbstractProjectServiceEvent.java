package kd.pmc.event.project;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.model.KDBizEvent;

/**
 * 项目业务事件服务基类：取出事件携带的单据id
 */
public abstract class AbstractProjectServiceEvent {
    /** 事件携带的单据id */
    protected List<Long> ids = new ArrayList<>(8);

    /**
     * Puts the ids the event carries, as Long, in ids and returns the event id.
     */
    public Object handleEvent(KDBizEvent evt) {
        ids = new ArrayList<>(evt.getIds().size());
        for (Object id : evt.getIds()) {
            ids.add(Long.valueOf(String.valueOf(id)));
        }
        return evt.getEventId();
    }
}
