package com.mobile.group.book.bean;

/**
 * One contact of the phone's own address book: contact id, name, phone number and the index
 * letter (first letter of the name's pinyin).
 */
public class PersonalInformation {

    private String contactId;
    private String name;
    private String phone;
    private String index;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
