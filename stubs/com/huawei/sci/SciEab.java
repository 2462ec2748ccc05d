/*
 * Stand-in for the vendor SCI layer's address-book requests (com.huawei.sci.SciEab), which go to the
 * network address book through a native stack in the SDK and are not served. Here each request is
 * carried out at once on the local EAB tables (group, membership and contact rows), as the
 * network's answer would; the result is 0 when done and 1 when refused.
 */
package com.huawei.sci;

import com.huawei.rcs.eab.EabContactTable;
import com.huawei.rcs.eab.EabGroupMappingTable;
import com.huawei.rcs.eab.EabGroupTable;
import com.huawei.rcs.eab.SciAdapter;

import java.util.UUID;

public class SciEab {

    private static final int OK = 0;

    private static final int REFUSED = 1;

    /**
     * Renames the group; its memberships follow.
     */
    public static synchronized int modContactGroup(long cookie, String groupUri, String newGroupName) {
        String groupName = EabGroupTable.getInstance().getGroupName(groupUri);
        if (groupName == null || newGroupName == null || newGroupName.length() == 0
                || EabGroupTable.getInstance().isGroupExist(newGroupName)) {
            return REFUSED;
        }
        EabGroupTable.getInstance().updateGroupName(groupUri, newGroupName);
        EabGroupMappingTable.getInstance().updateGroupName(groupName, newGroupName);
        return OK;
    }

    /**
     * Adds a contact not yet in the address book: it becomes a normal contact and a member.
     */
    public static synchronized int contactGroupAddNewMember(long cookie, String groupUri,
            String contactUri) {
        if (!EabContactTable.getInstance().isExistContact(contactUri)) {
            EabContactTable.getInstance().insertContact(contactUri, null, 0);
        }
        return addMember(groupUri, contactUri);
    }

    /**
     * Adds a contact of the address book to the group.
     */
    public static synchronized int contactGroupAddMember(long cookie, String groupUri,
            String contactUri, int memberType) {
        if (!EabContactTable.getInstance().isExistContact(contactUri)) {
            return REFUSED;
        }
        return addMember(groupUri, contactUri);
    }

    /**
     * Removes the contact from the group and from the address book (its last group).
     */
    public static synchronized int contactGroupDelMemberAndRelation(long cookie, String contactUri,
            String groupUri, int memberType, int versionInfo) {
        int result = delMember(groupUri, contactUri);
        if (result == OK) {
            EabContactTable.getInstance().deleteContact(contactUri);
        }
        return result;
    }

    /**
     * Removes the contact from the group only.
     */
    public static synchronized int contactGroupDelMember(long cookie, String groupUri,
            String contactUri, int memberType) {
        return delMember(groupUri, contactUri);
    }

    /**
     * Opens the list of custom contacts; custom members need nothing more here.
     */
    public static synchronized int addCustomGroup(long cookie, int actionType) {
        return OK;
    }

    /**
     * Adds the custom contact in memberBuf to the group; a contact without uri gets a new one.
     */
    public static synchronized int contactGroupAddCustomMember(long cookie, String groupUri,
            int memberBuf) {
        if (!SciXBuffer.XBufExists(memberBuf)
                || EabGroupTable.getInstance().getGroupName(groupUri) == null) {
            return REFUSED;
        }
        String contactUri = SciXBuffer.XBufGetStr(memberBuf, SciAdapter.FIELD_URI);
        String displayName = SciXBuffer.XBufGetStr(memberBuf, SciAdapter.FIELD_DISPLAY_NAME);
        SciXBuffer.XBufDelete(memberBuf);
        if (contactUri == null || contactUri.length() == 0) {
            contactUri = "custom:" + UUID.randomUUID();
        }
        if (!EabContactTable.getInstance().isExistContact(contactUri)) {
            EabContactTable.getInstance().insertContact(contactUri, displayName, 1);
        }
        return addMember(groupUri, contactUri);
    }

    /**
     * Saves the custom contact in memberBuf, a member of the group named in the buffer.
     */
    public static synchronized int customModifyMember(long cookie, int memberBuf) {
        String contactUri = SciXBuffer.XBufGetStr(memberBuf, SciAdapter.FIELD_URI);
        String displayName = SciXBuffer.XBufGetStr(memberBuf, SciAdapter.FIELD_DISPLAY_NAME);
        String groupName = SciXBuffer.XBufGetStr(memberBuf, SciAdapter.FIELD_GROUP_NAME);
        SciXBuffer.XBufDelete(memberBuf);
        if (!EabGroupMappingTable.getInstance().isContactInGroup(groupName, contactUri)) {
            return REFUSED;
        }
        return EabContactTable.getInstance().updateDisplayName(contactUri, displayName) > 0
                ? OK : REFUSED;
    }

    /**
     * Moves the contact from one group to another.
     */
    public static synchronized int contactGroupMoveMember(long cookie, String contactUri,
            String fromGroupUri, String fromGroupName, String toGroupUri, String toGroupName) {
        if (toGroupUri == null || !toGroupName.equals(EabGroupTable.getInstance().getGroupName(toGroupUri))
                || delMember(fromGroupUri, contactUri) != OK) {
            return REFUSED;
        }
        return addMember(toGroupUri, contactUri);
    }

    private static int addMember(String groupUri, String contactUri) {
        String groupName = EabGroupTable.getInstance().getGroupName(groupUri);
        if (groupName == null || contactUri == null
                || EabGroupMappingTable.getInstance().isContactInGroup(groupName, contactUri)) {
            return REFUSED;
        }
        EabGroupMappingTable.getInstance().addMapping(groupName, contactUri);
        countMembers(groupName);
        return OK;
    }

    private static int delMember(String groupUri, String contactUri) {
        String groupName = EabGroupTable.getInstance().getGroupName(groupUri);
        if (groupName == null || contactUri == null
                || EabGroupMappingTable.getInstance().deleteMapping(groupName, contactUri) == 0) {
            return REFUSED;
        }
        countMembers(groupName);
        return OK;
    }

    private static void countMembers(String groupName) {
        EabGroupTable.getInstance().updateMemberCount(groupName,
                EabGroupMappingTable.getInstance().getContactUriList(groupName).size());
    }
}
