/*
 * Tests StringUtil's cleaning of data strings, its checks on property and event names, and its
 * file-name extraction from a path.
 */
package cn.thinkingdata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void cleansAndChecksNames() {
        // Each of \r, \n and \t becomes one space, so \r\n gives two, while / is kept.
        assertEquals("a  b c/d", StringUtil.replaceIllegalCharsInDataStr("a\r\nb\tc/d", " "));
        assertTrue(StringUtil.isPropertyValid("user_id_2"));
        assertFalse(StringUtil.isPropertyValid("user-id"));
        assertFalse(StringUtil.isPropertyValid("a\nb"));
        // A trailing newline or \r\n must fail as well, not only one in the middle.
        assertFalse(StringUtil.isPropertyValid("abc\n"));
        assertFalse(StringUtil.isPropertyValid("abc\r\n"));
        assertFalse(StringUtil.isEventNameValid("abc\n"));
        assertFalse(StringUtil.isEventNameValid("abc\r\n"));
        assertFalse(StringUtil.isPropertyValid(null));
        assertTrue(StringUtil.isEventNameValid("x".repeat(50)));
        // Event names may be 1 to 50 characters long.
        assertFalse(StringUtil.isEventNameValid("x".repeat(51)));
        assertFalse(StringUtil.isEventNameValid(""));
        assertEquals("f.txt", StringUtil.getFileNameByPath("/data/dir/f.txt"));
        assertEquals("f.txt", StringUtil.getFileNameByPath("f.txt"));
        // Returns what follows the last slash, the whole string when there is none, and "" when
        // the path ends in one.
        assertEquals("", StringUtil.getFileNameByPath("dir/"));
    }
}
