/*
 * Runs SQL through the driver's JDBC connection and checks how result-set getters convert values,
 * how scrollable cursors behave at their ends, and how positioned updates handle joins, text
 * conversion, long text and read-only cursors. Each test creates its own table with update, then
 * reads back with column, so it sees what the database holds rather than the cursor's buffer.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest extends TdsTest {

    @Test
    void numbersSaturateTruncateAndScale() throws Exception {
        // ORDER BY big DESC puts the 9000000000 row first, so the first row checks the upper
        // limits and the second row the lower ones.
        update("CREATE TABLE r1 (big BIGINT, dec DECIMAL(20,2), neg DECIMAL(9,2), sm NUMERIC(10,4), txt VARCHAR(9))",
                "INSERT INTO r1 VALUES (9000000000, 12345678901234.56, -123.45, -3.5, 'True'),"
                        + " (-9000000000, 0, 0, 0, 'yes')");
        ResultSet rs = con.createStatement().executeQuery("SELECT * FROM r1 ORDER BY big DESC");
        rs.next();
        // 9000000000 is out of range for byte, short and int, and each getter is expected to clamp
        // to its type's limit instead of wrapping or throwing.
        assertEquals(Byte.MAX_VALUE, rs.getByte(1));
        assertEquals(Short.MAX_VALUE, rs.getShort(1));
        assertEquals(Integer.MAX_VALUE, rs.getInt(1));
        // The fraction is dropped, not rounded: 12345678901234.56 gives 12345678901234.
        assertEquals(12345678901234L, rs.getLong(2));
        assertEquals(-123, rs.getLong(3));
        // -123.45 at scale 1 gives -123.4, so the extra digit is cut toward zero; rounding half up
        // would give -123.5.
        assertEquals(new BigDecimal("-123.4"), rs.getBigDecimal(3, 1));
        assertEquals(-3.5, rs.getDouble(4));
        // 'True' reads as true, while 'yes' on the second row reads as false.
        assertTrue(rs.getBoolean(5));
        rs.next();
        assertEquals(Byte.MIN_VALUE, rs.getByte(1));
        assertEquals(Short.MIN_VALUE, rs.getShort(1));
        assertEquals(Integer.MIN_VALUE, rs.getInt(1));
        assertFalse(rs.getBoolean(5));
    }

    @Test
    void bufferedMovesStopAtTheEnds() throws Exception {
        update("CREATE TABLE r2 (id INT)", "INSERT INTO r2 VALUES (1), (2), (3)");
        ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("SELECT id FROM r2 ORDER BY id");
        // With three rows, absolute(4) and absolute(-4) land one past either end and return false,
        // but the cursor is left after the last or before the first row, and previous or next
        // still works from there.
        assertFalse(rs.absolute(4));
        assertTrue(rs.isAfterLast());
        assertTrue(rs.previous());
        assertEquals(3, rs.getInt(1));
        assertFalse(rs.absolute(-4));
        assertTrue(rs.isBeforeFirst());
        rs.absolute(2);
        assertTrue(rs.relative(-1));
        assertEquals(1, rs.getInt(1));
        // relative(-1) from row 1 leaves the rows, just as relative(1) from the last row does
        // below.
        assertFalse(rs.relative(-1));
        assertTrue(rs.isBeforeFirst());
        rs.last();
        assertFalse(rs.relative(1));
        assertTrue(rs.isAfterLast());
        // Once past the last row, next stays false, yet previous still returns to row 3.
        assertFalse(rs.next());
        assertTrue(rs.previous());
        assertEquals(3, rs.getInt(1));
    }

    @Test
    void aFailedJoinUpdateRollsBackItsFirstTable() throws Exception {
        update("CREATE TABLE r3a (id INT PRIMARY KEY, x VARCHAR(9))", "CREATE TABLE r3b (bid INT PRIMARY KEY, y VARCHAR(3))",
                "INSERT INTO r3a VALUES (1, 'x')", "INSERT INTO r3b VALUES (1, 'y')");
        ResultSet rs = cursor("SELECT id, x, bid, y FROM r3a JOIN r3b ON id = bid", 0);
        rs.next();
        rs.updateString(2, "changed");
        // 'too long' has 8 characters, more than y VARCHAR(3) holds, so writing the r3b part of
        // the row fails after the r3a part; the check below expects the r3a change to be undone as
        // well.
        rs.updateString(4, "too long");
        assertThrows(SQLException.class, rs::updateRow);
        assertEquals("x y", column("SELECT x || ' ' || y FROM r3a JOIN r3b ON id = bid"));
    }

    @Test
    void updateObjectConvertsTextToTheColumnType() throws Exception {
        update("CREATE TABLE r4 (id INT PRIMARY KEY, n INT, b BIT, t DATETIME, d DECIMAL(9,2))",
                "INSERT INTO r4 VALUES (1, 0, 0, NULL, 0)");
        ResultSet rs = cursor("SELECT * FROM r4", 0);
        rs.next();
        // Each value is given as text and must be turned into INT, BIT, DATETIME and DECIMAL(9,2)
        // before it is stored.
        rs.updateObject("n", "12");
        rs.updateObject("b", "true");
        rs.updateObject("t", "2024-01-02 03:04:05");
        rs.updateObject("d", "1.5");
        rs.updateRow();
        // The decimal comes back as 1.50 because the column's scale is 2.
        assertEquals("12 TRUE 2024-01-02 03:04:05 1.50", column("SELECT CONCAT_WS(' ', n, b, t, d) FROM r4"));
    }

    @Test
    void longValuesCrossPackets() throws Exception {
        update("CREATE TABLE r5 (id INT PRIMARY KEY, txt VARCHAR(9000))", "INSERT INTO r5 VALUES (1, 'short')");
        // 10 × 500 = 5000 characters, more than fits in one default 4096-byte TDS packet, so the
        // value must be split when sent and joined when read.
        String text = "0123456789".repeat(500);
        ResultSet rs = cursor("SELECT id, txt FROM r5", 0);
        rs.next();
        rs.updateString(2, text);
        rs.updateRow();
        assertEquals(text, column("SELECT txt FROM r5"));
        // The cursor's own row must also show the new text after updateRow, without another fetch.
        assertEquals(text, rs.getString(2));
    }

    @Test
    void aReadOnlyCursorRefusesChanges() throws Exception {
        update("CREATE TABLE r6 (id INT PRIMARY KEY)", "INSERT INTO r6 VALUES (1)");
        ResultSet rs = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("SELECT id FROM r6");
        rs.next();
        // Changing the buffered value is accepted; only updateRow is refused, with SQLState S1000,
        // and the table keeps its old value.
        rs.updateInt(1, 2);
        fails("S1000", rs::updateRow);
        assertEquals("1", column("SELECT id FROM r6"));
    }
}
