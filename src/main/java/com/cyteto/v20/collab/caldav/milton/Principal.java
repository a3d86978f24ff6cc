/*
 * A folder for one user that holds references to that user's calendar home, schedule inbox and
 * outbox, and drop box, which other code reads through the getters. The client id is taken from
 * the parent, so the parent must not be null.
 */
package com.cyteto.v20.collab.caldav.milton;

/**
 * The CalDAV principal of one user, holding the calendar home and the scheduling boxes.
 */
public class Principal extends SimpleFolder {

    /**
     * Home, inbox and outbox can be replaced through setters; the drop box and user id stay as
     * constructed.
     */
    private AbstractFolder calendarHome;
    private ScheduleInbox scheduleInboxResource;
    private ScheduleOutbox scheduleOutboxResource;
    private AbstractFolder dropBox;
    private int userId;


    public Principal( AbstractFolder parent, String name, AbstractFolder calendarHome, ScheduleInbox scheduleInboxResource,
                      ScheduleOutbox scheduleOutboxResource, AbstractFolder dropBox, int userId ) {
        super( parent.getClientId(), parent, name );
        this.calendarHome = calendarHome;
        this.scheduleInboxResource = scheduleInboxResource;
        this.scheduleOutboxResource = scheduleOutboxResource;
        this.dropBox = dropBox;
        this.userId = userId;
    }


    @Override
    protected Object clone( AbstractFolder newParent ) {
        // The copy shares the same home, box and drop box objects instead of cloning them. Like
        // any node, it joins newParent's children when newParent is a SimpleFolder.
        return new Principal( newParent, name, calendarHome, scheduleInboxResource, scheduleOutboxResource, dropBox, userId );
    }


    public AbstractFolder getCalendarHome() { return calendarHome; }
    public void setCalendarHome( AbstractFolder calendarHome ) { this.calendarHome = calendarHome; }

    public ScheduleInbox getScheduleInboxResource() { return scheduleInboxResource; }
    public void setScheduleInboxResource( ScheduleInbox scheduleInboxResource ) { this.scheduleInboxResource = scheduleInboxResource; }

    public ScheduleOutbox getScheduleOutboxResource() { return scheduleOutboxResource; }
    public void setScheduleOutboxResource( ScheduleOutbox scheduleOutboxResource ) { this.scheduleOutboxResource = scheduleOutboxResource; }

    public AbstractFolder getDropBox() { return dropBox; }

    public int getUserId() { return userId; }

}
