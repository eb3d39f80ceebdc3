/*
 * Mutable holder for an item's title, subtitle, description, created and updated dates, and its
 * Session. The setters store values exactly as given, null included, with no checks.
 */
package app.model;

import java.util.Date;

import app.session.Session;

public class ItemData {
    private String title;
    private String subtitle;
    private String description;
    private Date created;
    private Date updated;

    private Session session;

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

}
