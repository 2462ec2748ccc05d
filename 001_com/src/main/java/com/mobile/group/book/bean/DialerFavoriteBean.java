/*
 * Data holder for one favourite entry; all four fields are unchecked strings, null until set.
 */
package com.mobile.group.book.bean;

/**
 * One favourite number of the dialer: id, name, number and title.
 */
public class DialerFavoriteBean {

    private String id;
    private String name;
    /**
     * The number is kept as text, so leading zeros and symbols survive.
     */
    private String number;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


}
