/*
 * A plain value holder for one note, with public mutable fields and getters that return them
 * unchanged; NotesManager builds one per stored row and keys its cache by the uuid.
 */
package com.sollezo.favorites;

/**
 * A user note attached to one entity (by its uuid) of the current event.
 */
public class Note {

    public String uuid;
    public String entity;
    public String title;
    public String body;
    /**
     * Milliseconds: NotesManager stores System.currentTimeMillis() here and converts to seconds
     * only for sync.
     */
    public long timestamp;

    public Note(String uuid, String entity, String title, String body, long timestamp) {
        this.uuid = uuid;
        this.entity = entity;
        this.title = title;
        this.body = body;
        this.timestamp = timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public String getEntity() {
        return entity;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
