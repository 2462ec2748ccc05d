package com.mobile.group.book.ott.tools;

/**
 * One row of phone_group_operate_history: name holds the operation code ("2" delete group, "3" add
 * members, "5" delete member), sync 0/1 tells whether SAVEUSERGROUP has taken it.
 */
public class PhoneGroupHistory {

    private String id;
    private String name;
    private String sync;
    private String groupId;
    private String users;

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

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }


}
