package com.huawei.rcs.eab;

import android.content.ContentValues;

import com.huawei.rcs.log.LogApi;
import com.huawei.rcs.login.LoginApi;
import com.huawei.sci.SciEab;
import com.huawei.sci.SciXBuffer;

import java.io.Serializable;
import java.util.List;

/**
 * This class is used to manage the EAB contact groups, which contains contact lists.
 * 
 */
public class EabGroup implements Serializable {

    public final static String TAG = "EAB_EabGroup";

    /**
     * Keep this fixed so serialized groups stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String groupUri;

    private String groupName;

    private int memberCount;

    private String etag;

    protected void setGroupUri(String groupUri) {
        this.groupUri = groupUri;
    }

    /**
     * Gets the group URI.
     * 
     */
    public String getGroupUri() {
        return this.groupUri;
    }

    protected void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Gets the group name.
     * 
     */
    public String getGroupName() {
        return this.groupName;
    }

    /**
     * Modifies the group name.
     * 
     * @param newGroupName
     *            New group name
     */
    public int modifyGroupName(String newGroupName) {
        // The return code is 1 when the request is refused locally and 0 once the SCI call is
        // made. The SCI call's own result is not used.
        int result = 1;

        LogApi.i(TAG, "modifyGroupName newGroupName is "
                + newGroupName + ", oldGroupName is " + groupName);

        // A null or empty name is refused before the duplicate check.
        if (newGroupName == null || newGroupName.length() == 0) {
            LogApi.e(TAG,"modifyGroupName newGroupName is null");
        } else {
            // check whether the new group name is already exist.
            if (EabGroupTable.getInstance().isGroupExist(newGroupName)) {
                LogApi.e(TAG,"modifyGroupName newGroupName is already exist");
            } else {
                // request SCI layer to modify the group name of EAB contacts
                long cookie = EabManager.getCookie();
                String pcGroupUri = groupUri;
                String pcNewGroupName = newGroupName;
                SciEab.modContactGroup(cookie, pcGroupUri, pcNewGroupName);
                result = 0;
            }
        }

        return result;
    }

    /**
     * Adds a new contact into the group.
     * 
     * @param contactUri
     *            New contact URI
     */
    public int addContact(String contactUri) {
        int result = 1;

        LogApi.i(TAG, "addContact contactUri is " + contactUri
                + ", groupName is " + groupName);
        String userName = LoginApi.getCurUserName();
        // Refuses a null uri, no logged-in user, or a uri containing the current user name as a
        // substring, so the user cannot be added to their own group.
        if (contactUri == null || userName == null || contactUri.contains(userName)) {
            return result;
        }
        
        // check whether contactUri is already exist in this group.
        if (EabGroupMappingTable.getInstance()
                .isContactInGroup(groupName, contactUri)) {
            LogApi.e(TAG,"addContact contact is already in this group");
            return result;

        } else {
            // request SCI layer to add a new contact into the group
            long cookie = EabManager.getCookie();
            String pcGroupUri = groupUri;
            String pcContactUri = contactUri;
            int memberType = 0;
            // A contact absent from the contact table is added with contactGroupAddNewMember. A
            // known one is added as member type 0.
            boolean isExist = EabContactTable.getInstance().isExistContact(contactUri);
            if(!isExist){
                SciEab.contactGroupAddNewMember(cookie, pcGroupUri, pcContactUri);
            }else {
                SciEab.contactGroupAddMember(cookie, pcGroupUri, pcContactUri, memberType);
            }
            // Set to 0 regardless of what the SCI call returns.
            result = 0;
        }
        return result;
    }

    /**
     * Deletes an exist contact from the group.
     * 
     * @param contactUri
     *            Contact URI
     */
    public int deleteContact(String contactUri) {
        int result = 1;

        LogApi.i(TAG, "deleteContact contactUri is "
                + contactUri + ", groupName is " + groupName);

        // check whether contactUri is be found in this group.
        if (contactUri == null || contactUri.length() == 0) {
            return result;
        } else if (!EabGroupMappingTable.getInstance()
                .isContactInGroup(groupName, contactUri)) {
            LogApi.e(TAG,"deleteContact contact does not exist in the group");
            return result;
        }
        // A list of size 1 means this group is the contact's only one, so the ...AndRelation call
        // is used. Otherwise only the membership in this group is removed.
        List<String> groupNameList = EabGroupMappingTable.getInstance()
                .getGroupNameList(contactUri);
        // request SCI layer to delete a contact from the group
        EabContactSummary contact = null;
        contact = EabContactTable.getInstance().getContactSummary(contactUri);
        if( contact == null){
            LogApi.e(TAG,"deleteContact contact is null");
            return result;
        }
        // Type 0 is a normal contact and type 1 a custom one, and memberType follows it. Any other
        // type makes no SCI call and returns 1.
        int contactType = contact.getContactType();
        // normal contact
        if(contactType == 0){
            // Unlike add and rename, the delete calls pass cookie 0.
            long cookie = 0;
            String groupUri = this.groupUri;
            int memberType = 0;
            if(groupNameList.size() == 1){
                int versionInfo = 0;
                result = SciEab.contactGroupDelMemberAndRelation(cookie, contactUri, 
                        groupUri, memberType, versionInfo);
            }else{
                result = SciEab.contactGroupDelMember(cookie, groupUri, contactUri, memberType);
            }
        // custom contact
        }else if (contactType == 1){
            long cookie = 0;
            String groupUri = this.groupUri;
            int memberType = 1;
            if(groupNameList.size() == 1){
                int versionInfo = 0;
                result = SciEab.contactGroupDelMemberAndRelation(cookie, contactUri, 
                        groupUri, memberType, versionInfo);
            }else{
                result = SciEab.contactGroupDelMember(cookie, groupUri, contactUri, memberType);
            }
        }

        return result;
    }
    
    /**
     * Adds a new custom contact into the group.
     * 
     * @param customContact
     *            Custom contact
     * @param cookie
     *            Cookie of the request
     */
    public int addCustomContact(EabContact customContact, int cookie) {
        int result = 1;

        // customContact must not be null, since its type is read before any check.
        int contactType = customContact.getContactType();
        String contactUri = customContact.getUri();
        String groupUri = this.groupUri;
        LogApi.i(TAG, "addCustomContact contactType is " + contactType
                + ", contactUri is " + contactUri + ", groupName is " +
                groupName + ", cookie is " + cookie);
        
        //custom contact must be of CONTACT_TYPE_CUSTOM, otherwise return error
        if(contactType != 1){
            LogApi.e(TAG,"addCustomContact contactType is not CONTACT_TYPE_CUSTOM");
        }else if(contactUri == null || contactUri.length() == 0){
            //contactUri is nil,add it into the CustomGroup by ActionType 0
            //get the count of custom contact from the table
            int localCookie = 0;

            // The local cookie 0 is widened to long for addCustomGroup, while the member call
            // below uses the caller's cookie.
            long sciCookie = localCookie;

            // if no custom contact in db, create a customGroup first
            int count = EabContactTable.getInstance().getCusContactCount();
            // A count of 0 means this is the first custom contact, so the custom group is created
            // before the member is added.
            if(count == 0){
                int actionType = 0;
                SciEab.addCustomGroup(sciCookie, actionType);
            }
            // request SCI layer to add a new contact into the group
            int memberBuf = SciAdapter.getInstance().getContactBufId(customContact);
            result = SciEab.contactGroupAddCustomMember(cookie, groupUri, memberBuf);
        }else {
            String userName = LoginApi.getCurUserName();
            if (contactUri == null || userName == null || contactUri.contains(userName)) {
                LogApi.e(TAG, "addCustomContact user_name is " +
                        userName);
                return result;
            }
            // check whether contactUri is already exist in this group.
            if (EabGroupMappingTable.getInstance()
                    .isContactInGroup(groupName, contactUri)) {
                LogApi.e(TAG,"addCustomContact contact is already in this group");
                return result;
            } else {
                EabContactSummary contact=EabContactTable.getInstance().getContactSummary(contactUri);
                 //check if the exist or not
                if(contact == null || contact.getContactType() != 1){
                    LogApi.e(TAG,"addCustomContact contactUri does not exist in other group");
                }else{
                    // request SCI layer to add a new contact into the group
                    String pcContactUri = contactUri;
                    int memberType = 1;
                    result = SciEab.contactGroupAddMember(cookie, groupUri, pcContactUri, memberType);
                }
            }
        }
        return result;
    }
    
    /**
     * update an exist custom contact in this group.
     * 
     */
    public int updateCustomContact(EabContact customContact) {
        int result = 1;
        int contactType = customContact.getContactType();
        String contactUri = customContact.getUri();
        LogApi.i(TAG, "updateCustomContact contactType is " + contactType
                + ", contactUri is " + contactUri + ", groupName is " + groupName);
        
        //custom contact must be of CONTACT_TYPE_CUSTOM, otherwise return error
        if(contactType != 1){
            LogApi.e(TAG,"updateCustomContact contactType is not CONTACT_TYPE_CUSTOM");
        }else {
            String userName = LoginApi.getCurUserName();
            if (contactUri == null || userName == null || contactUri.contains(userName)) {
                LogApi.e(TAG, "updateCustomContact user_name is "+userName);
                return result;
            }
            
            // check whether contactUri is already exist in this group.
            if (!EabGroupMappingTable.getInstance()
                    .isContactInGroup(groupName, contactUri)) {
                LogApi.e(TAG,"updateCustomContact contact is not in this group");
                return result;
            } else {
                EabContactSummary contact=EabContactTable.getInstance().getContactSummary(contactUri);
                //check if the exist or not
                if(contact == null || contact.getContactType() != 1){
                    LogApi.e(TAG,"updateCustomContact contact does not exist in Contact Table");
                }else{
                    // request SCI layer to update the contact from the group
                    int memberBuf = SciAdapter.getInstance().getContactBufId(customContact);
                    // The buffer must carry this group's name before customModifyMember is called.
                    // It is written at field index 27.
                    int groupIdx=27;
                    String group = groupName;
                    SciXBuffer.XBufAddStr(memberBuf,groupIdx,group);
                    // Cookie 0 is passed here, and the SCI result becomes the return value.
                    result = SciEab.customModifyMember(0, memberBuf);
                }
            }
        }
        return result;
    }
    
    /**
     * Moves an exist contact from one group to another.
     * 
     * @param contactUri
     *            Contact URI
     * @param toGroupName
     *            To group name
     */
    public int moveContactToGroup(String contactUri, String toGroupName) {
        int result = 1;
        LogApi.i(TAG, "moveContactToGroup contactUri is " + contactUri
                + ", fromGroupName is " + this.groupName +
                ", toGroupName is " + toGroupName);

        // Refuses an empty uri, an unnamed source group, an empty target, or a target equal to
        // this group.
        if (contactUri == null || contactUri.length() == 0) {
            return result;
        } else if (this.groupName == null || this.groupName.length() == 0) {
            return result;
        } else if (toGroupName == null || toGroupName.length() == 0) {
            return result;
        } else if (this.groupName.equals(toGroupName)) {
            return result;
        }

        // get the contact's grouplist from groupMappingTable according to its
        // contactUri.
        List<String> groupNameList = EabGroupMappingTable.getInstance()
                .getGroupNameList(contactUri);
        if (groupNameList.size() == 0) {
            LogApi.e(TAG,"moveContactToGroup " + contactUri
                    + " does not belong to any group");
            return result;
        }

        // check whether the contactUri exists in fromGroup and toGroup
        boolean existFromGroup = false;
        boolean existToGroup = false;
        // One pass sets both flags. The else-if cannot hide a match, because the two names were
        // checked to differ above.
        for (String groupNameContained : groupNameList) {
            if (groupNameContained.equals(this.groupName)) {
                existFromGroup = true;
            } else if (groupNameContained.equals(toGroupName)) {
                existToGroup = true;
            }
        }

        // request SCI layer to move contact from one group to the other group
        long cookie = EabManager.getCookie();
        String pcContactUri = contactUri;
        String fromGroupUri = groupUri;
        String fromGroupName = this.groupName;
        String toGroupUri = EabGroupTable.getInstance().getGroupUri(
                toGroupName);
        String toGroupName2 = toGroupName;

        // The move happens only when the contact is in this group and not yet in the target.
        // Otherwise no SCI call is made and 1 is returned.
        if (existFromGroup && !existToGroup) {
            result = SciEab.contactGroupMoveMember(cookie, pcContactUri, fromGroupUri,
                    fromGroupName, toGroupUri, toGroupName2);
        }

        return result;
    }

    protected void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Gets the member number of contacts in the group.
     * 
     */
    public int getMemberCount() {
        return this.memberCount;
    }

    protected void setEtag(String etag) {
        this.etag = etag;
    }

    protected String getEtag() {
        return this.etag;
    }

    /**
     * Returns null for a null group. The keys match the EabGroupTable columns, and Etag exists
     * only from schema version 3.
     */
    protected static ContentValues getContentValues(EabGroup eabgroup) {

        ContentValues values = null;

        if (eabgroup == null) {
            LogApi.d(TAG,"getContentValues group is null.");
        } else {

            values = new ContentValues();
            values.put("GroupUri", eabgroup.getGroupUri());
            values.put("GroupName",
                    eabgroup.getGroupName());
            values.put("MemberCount",
                    eabgroup.getMemberCount());
            values.put("Etag",
                    eabgroup.getEtag());
        }

        return values;

    }

}
