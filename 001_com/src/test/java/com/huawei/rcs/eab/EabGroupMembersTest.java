package com.huawei.rcs.eab;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.rcs.login.LoginApi;
import com.huawei.rcs.login.LoginCfg;
import com.huawei.rcs.login.UserInfo;

/**
 * An EAB contact group is renamed and gets and loses a member, through the
 * stand-in tables in the EabDatabaseHelper database.
 */
@RunWith(RobolectricTestRunner.class)
public class EabGroupMembersTest {

    private static final String CONTACT = "sip:+8613900000001@ims";

    private EabGroup group;

    @Before
    public void setUp() {
        EabDatabaseHelper.cleanInstance();
        UserInfo user = new UserInfo();
        user.username = "+8613800000000";
        user.password = "secret";
        user.countryCode = "+86";
        LoginApi.login(user, new LoginCfg());

        group = new EabGroup();
        group.setGroupUri("sip:group1@ims");
        group.setGroupName("同事");
        EabGroupTable.getInstance().insertGroup(group);
    }

    @Test
    public void addListDeleteAndRename() {
        assertEquals(0, group.addContact(CONTACT));
        assertEquals(Arrays.asList(CONTACT),
                EabGroupMappingTable.getInstance().getContactUriList("同事"));
        // a member twice, or the user himself, is refused
        assertEquals(1, group.addContact(CONTACT));
        assertEquals(1, group.addContact("sip:+8613800000000@ims"));

        // its only group: the contact leaves the address book too
        assertEquals(0, group.deleteContact(CONTACT));
        assertTrue(EabGroupMappingTable.getInstance().getContactUriList("同事").isEmpty());
        assertFalse(EabContactTable.getInstance().isExistContact(CONTACT));
        assertEquals(1, group.deleteContact(CONTACT));

        assertEquals(0, group.modifyGroupName("项目组"));
        assertFalse(EabGroupTable.getInstance().isGroupExist("同事"));
        assertEquals("sip:group1@ims", EabGroupTable.getInstance().getGroupUri("项目组"));
        assertEquals(1, group.modifyGroupName("项目组"));
    }
}
