/*
 * Two favourites are written with the long addFavoriteMessage form: the first has null subject and
 * group fields and a true flag, the second has group fields and a false flag. A third call uses
 * the short form with message id 99, which the store does not hold, and gets null. The test then
 * lists page 0, deletes the first entry by id and lists again.
 */
package com.huawei.rcs.message;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Favourite messages are added, listed newest first and removed through the
 * message provider's favourite table, the provider the app's manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteMessagesTest {

    @Test
    public void addListRemove() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver cr = context.getContentResolver();

        // The true argument here is what isSender() reads back on this entry, at list position 1
        // below.
        Uri single = FavoriteMessageTable.addFavoriteMessage(cr, context, 1, 2000L, 1000L, 7L,
                null, null, null, "+8613900000001", "你好", true, "conv1", "contrib1", 1, null,
                null, null, 0L, null);
        Uri group = FavoriteMessageTable.addFavoriteMessage(cr, context, 2, 3000L, 1500L, 8L,
                "周会", "项目组", "sip:group1@ims", "+8613900000002", "会议改到三点", false,
                "conv2", "contrib2", 1, null, null, null, 0L, null);
        // a message the store does not hold is not collected
        assertNull(FavoriteMessageTable.addFavoriteMessage(cr, context, 99L, 1, 4000L));

        // The entry added second comes back at index 0, and its false flag reads back as
        // isSender() false.
        List<FavoriteMessage> list = FavoriteMessageTable.getMessageList(context, 0);
        assertEquals(2, list.size());
        assertEquals("会议改到三点", list.get(0).getBody());
        assertFalse(list.get(0).isSender());
        assertTrue(list.get(1).isSender());

        // The id at the end of the URI the add returned is the id that deleteByMessageId and
        // getFavoriteMessageEntryByMessageId take, and getKeyId returns it for an entry.
        long id = ContentUris.parseId(single);
        // Deleting that id removes exactly one row, so only the group entry is left in the next
        // listing.
        assertEquals(1, FavoriteMessageTable.deleteByMessageId(cr, id));
        assertNull(FavoriteMessageTable.getFavoriteMessageEntryByMessageId(context, id));
        list = FavoriteMessageTable.getMessageList(context, 0);
        assertEquals(1, list.size());
        assertEquals(ContentUris.parseId(group), list.get(0).getKeyId());
    }
}
