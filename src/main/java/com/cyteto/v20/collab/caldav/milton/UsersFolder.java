/*
 * Lists one client's users as principal resources under a folder always named "users". The first
 * getChildren call asks the AccessManager singleton for the client's users and builds a principal
 * for each. Each principal gets a calendar home that holds a calendar, a schedule inbox and a
 * schedule outbox. The list is then cached for the life of this folder instance. The config and
 * backend manager are passed only to the calendars, and uploads into this folder are refused.
 */
package com.cyteto.v20.collab.caldav.milton;

import com.bradmcevoy.http.Resource;
import com.bradmcevoy.http.exceptions.BadRequestException;
import com.bradmcevoy.http.exceptions.ConflictException;
import com.bradmcevoy.http.exceptions.NotAuthorizedException;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.collab.BackendManager;
import com.cyteto.v20.collab.caldav.CaldavConfig;
import com.cyteto.v20.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UsersFolder extends AbstractFolder {
    /**
     * Stays null until the first getChildren call; after that, users added to or removed from the
     * client are not seen by this instance.
     */
    private List<Resource> users;
    private CaldavConfig config;
    private BackendManager backendManager;

    public UsersFolder(ClientFolder parent, CaldavConfig config, BackendManager backendManager) {
        super( parent.getClientId(), parent, "users" );
        this.config = config;
        this.backendManager = backendManager;
    }

    @Override
    protected Object clone(AbstractFolder newParent) {
        // The constructor needs a ClientFolder, so any other parent type throws; the clone reloads
        // its users on its own first listing.
        if (newParent instanceof ClientFolder) {
            return new UsersFolder((ClientFolder) newParent, this.config, this.backendManager);
        }
        throw new RuntimeException("Parent of UsersFolder must be an AbstractFolder.");
    }

    @Override
    public List<Resource> getChildren() {
        if (this.users==null) {
            this.users = loadUsers( this, this.config, this.backendManager );
        }
        return this.users;
    }

    private static List<Resource> loadUsers(UsersFolder usersFolder, CaldavConfig config, BackendManager backendManager) {
        String clientId = usersFolder.getClientId();
        List<Resource> users = new ArrayList();
        Iterator<User> i = AccessManager.getInstance().getUsers(clientId);
        while (i.hasNext()) {
            users.add(createPrincipal(usersFolder, i.next(), config, backendManager));
        }
        return users;
    }

    /**
     * Builds principal → "calendars" → {calendar, "inbox", "outbox"}. The principal's name is the
     * formatted user id, and it also keeps the raw numeric id.
     */
    private static Principal createPrincipal(UsersFolder usersFolder, User user, CaldavConfig config, BackendManager backendManager) {
        String userName = NumberUtils.formatInt(user.getId());
        Principal principal = new Principal(usersFolder, userName, null, null, null, null, user.getId());

        // This folder is registered below as the calendar home and is the parent of the inbox and
        // outbox.
        AbstractFolder calendars = new SimpleFolder(usersFolder.getClientId(), principal, "calendars");

        new BsmCalendar(calendars, config, backendManager, user.getId());
        ScheduleInbox scheduleInbox = new ScheduleInbox(calendars, "inbox");
        ScheduleOutbox scheduleOutbox = new ScheduleOutbox(calendars, "outbox");

        principal.setCalendarHome(calendars);
        principal.setScheduleInboxResource(scheduleInbox);
        principal.setScheduleOutboxResource(scheduleOutbox);

        return principal;
    }

    public Resource createNew( String newName, InputStream inputStream, Long length,
            String contentType ) throws IOException, ConflictException, NotAuthorizedException,
            BadRequestException {
        // Creating resources directly in the users folder always fails with a bad-request error.
        throw new BadRequestException(this);
    }

}
