/*
 * Holds one diary entry as five mutable fields: an id, a title, the text, a flag named ld and a
 * date. One constructor leaves them all unset, and the other sets all five. The getters and
 * setters read and write the fields with no checks, so null passes through as given.
 */
package com.valsavan.luciddream.model;

import java.util.Date;

/**
 * One diary entry. A null id marks an entry that is not stored yet.
 */
public class DreamItem {
    /**
     * DiaryServiceTest shows that persist sets this id on the item it stores, and that a later
     * persist with the same id updates that row.
     */
    private Long id;
    private String title;
    private String content;
    private boolean ld;
    private Date date;

    public DreamItem() {
    }

    public DreamItem(Long id, String title, String content, boolean ld, Date date) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.ld = ld;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isLd() {
        return ld;
    }

    public void setLd(boolean ld) {
        this.ld = ld;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
