/*
 * Plain holder for one phone group whose getters and setters store values as given and check
 * nothing; uList stays null until setuList is called, so code reading the members must allow for
 * null.
 */
package com.mobile.group.book.ott.tools;

import java.util.List;

/**
 * A phone group as returned by QUERYUSERGROUP: server groupId, groupName and its members (uList).
 */
public class PhoneGroup {

    private String groupId;
    private String groupName;
    private List<PhoneGroupMember> uList;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<PhoneGroupMember> getuList() {
        return uList;
    }

    public void setuList(List<PhoneGroupMember> uList) {
        this.uList = uList;
    }


}
