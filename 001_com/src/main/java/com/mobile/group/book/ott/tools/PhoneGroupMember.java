package com.mobile.group.book.ott.tools;

/**
 * One member of a phone group as returned by QUERYUSERGROUP (uList item: id, name, oId, phone).
 */
public class PhoneGroupMember {

    private String id;
    private String name;
    private String oid;
    private String phone;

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

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


}
