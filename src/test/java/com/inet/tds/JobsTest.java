/*
 * Exercises the driver end to end through plain JDBC calls on con. Each test creates its own
 * table, named j1 to j12, through TdsTest's update helper, reads or changes it through a
 * ResultSet, and checks the database's side with column, whose result is compared with
 * comma-joined values. Expected errors go through fails, which is given an SQL state string and
 * the call. Helpers query and cursor open the result sets the tests move over.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of the driver, through DriverManager, the statement and CursorResultSet.
 */
class JobsTest extends TdsTest {

    private static final int FORWARD = ResultSet.TYPE_FORWARD_ONLY;
    private static final int READ_ONLY = ResultSet.CONCUR_READ_ONLY;

    @Test
    void connectAndQuery() throws Exception {
        update("CREATE TABLE j1 (id INT PRIMARY KEY, name VARCHAR(20))");
        // A multi-row INSERT reports all three rows as one update count.
        assertEquals(3, con.createStatement().executeUpdate("INSERT INTO j1 VALUES (1, 'a'), (2, 'b'), (3, 'c')"));
        // Running a SELECT of a missing table through update must raise SQLException.
        assertThrows(SQLException.class, () -> update("SELECT * FROM no_such_table"));
        assertEquals("a,b,c", column("SELECT name FROM j1 ORDER BY id"));
    }

    @Test
    void typedReads() throws Exception {
        update("CREATE TABLE j2 (i INT, b BIT, r REAL, f FLOAT, m MONEY, d DECIMAL(9,2), c CHAR(3), n VARCHAR(9),"
                + " bin VARBINARY(4))", "INSERT INTO j2 VALUES (42, 1, 1.5, 2.25, 12.3456, 123.45, 'ab', 'text', X'0AFF'),"
                + " (NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)");
        ResultSet rs = query(FORWARD, READ_ONLY, "SELECT * FROM j2 ORDER BY i DESC");
        assertTrue(rs.next());
        // One INT value read through four widths must give the same number each time.
        assertEquals("42 42 42 42", rs.getByte(1) + " " + rs.getShort(1) + " " + rs.getInt(1) + " " + rs.getLong(1));
        assertFalse(rs.wasNull());
        assertEquals("42", rs.getString(1));
        assertEquals(Integer.valueOf(42), rs.getObject(1));
        assertTrue(rs.getBoolean(2));
        // A BIT reads as the text 1, not true.
        assertEquals("1", rs.getString(2));
        assertEquals(1.5f, rs.getFloat(3));
        assertEquals(2.25, rs.getDouble(4));
        assertEquals(12.3456, rs.getDouble(5));
        // Rescaling the MONEY value 12.3456 to scale 2 must give 12.35.
        assertEquals(new BigDecimal("12.35"), rs.getBigDecimal(5, 2));
        // getLong on DECIMAL 123.45 drops the fraction and gives 123.
        assertEquals(123, rs.getLong(6));
        assertEquals(new BigDecimal("123.45"), rs.getBigDecimal(6));
        // CHAR(3) pads 'ab' with a trailing space.
        assertEquals("ab ", rs.getString(7));
        assertEquals("text", rs.getObject(8));
        // X'0AFF' comes back as bytes 10 and -1, the signed form of 0xFF, and as upper-case hex
        // text.
        assertArrayEquals(new byte[] { 10, -1 }, rs.getBytes(9));
        assertEquals("0AFF", rs.getString(9));
        assertTrue(rs.next());
        // On a NULL cell, getInt gives 0 and only wasNull tells it apart from a real zero.
        assertEquals(0, rs.getInt(1));
        assertTrue(rs.wasNull());
        assertFalse(rs.getBoolean(2));
        for (int i = 1; i <= 9; i++) {
            assertNull(rs.getObject(i));
        }
        // Object-typed getters give null on NULL, not zero or an empty array.
        assertNull(rs.getBigDecimal(6));
        assertNull(rs.getBytes(9));
    }

    @Test
    void datesAndTimes() throws Exception {
        update("CREATE TABLE j3 (t DATETIME)", "INSERT INTO j3 VALUES ('2024-03-05 10:20:30.123')");
        ResultSet rs = query(FORWARD, READ_ONLY, "SELECT t FROM j3");
        rs.next();
        assertEquals(Timestamp.valueOf("2024-03-05 10:20:30.123"), rs.getTimestamp(1));
        assertEquals(Date.valueOf("2024-03-05"), rs.getDate("t"));
        assertEquals(Time.valueOf("10:20:30"), rs.getTime(1));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+02:00"));
        ZoneOffset plus2 = ZoneOffset.ofHours(2);
        // With a GMT+02:00 calendar, the stored wall-clock time is read as +02:00, so the epoch
        // millis equal the same local time at offset +2.
        assertEquals(OffsetDateTime.of(2024, 3, 5, 10, 20, 30, 123000000, plus2).toInstant().toEpochMilli(),
                rs.getTimestamp(1, cal).getTime());
        // getDate with the calendar gives midnight of that day at +02:00.
        assertEquals(OffsetDateTime.of(2024, 3, 5, 0, 0, 0, 0, plus2).toInstant().toEpochMilli(), rs.getDate("t", cal).getTime());
        // getTime with the calendar keeps the 1970-01-01 date, the clock time and the 123
        // milliseconds.
        assertEquals(OffsetDateTime.of(1970, 1, 1, 10, 20, 30, 123000000, plus2).toInstant().toEpochMilli(),
                rs.getTime(1, cal).getTime());
    }

    private static String read(InputStream in) throws Exception {
        // Decoding as ISO-8859-1 turns each byte into one char of the same value, so bytes 1 and 2
        // read back as \1\2.
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    @Test
    void streamsAndLobs() throws Exception {
        update("CREATE TABLE j4 (c CHAR(5), bin VARBINARY(4))", "INSERT INTO j4 VALUES ('hello', X'0102')");
        ResultSet rs = query(FORWARD, READ_ONLY, "SELECT c, bin FROM j4");
        rs.next();
        // An ASCII stream over a VARBINARY column gives its hex text.
        assertEquals("0102", read(rs.getAsciiStream(2)));
        assertEquals("hello", read(rs.getAsciiStream("c")));
        // The Unicode stream is two bytes per char with the zero high byte first, so hello becomes
        // \0h\0e\0l\0l\0o.
        assertEquals("\0h\0e\0l\0l\0o", read(rs.getUnicodeStream(1)));
        assertEquals("\1\2", read(rs.getBinaryStream(2)));
        Reader reader = rs.getCharacterStream(1);
        assertEquals('h', reader.read());
        // getBytes(2, 5) on two bytes starts at the second byte and is capped at the end, giving
        // one byte.
        assertArrayEquals(new byte[] { 2 }, rs.getBlob(2).getBytes(2, 5));
        assertEquals(2, rs.getBlob("bin").length());
        assertEquals("ell", rs.getClob(1).getSubString(2, 3));
        // A Clob over a binary cell holds hex text, and length 10 is capped at its four chars.
        assertEquals("0102", rs.getClob(2).getSubString(1, 10));
    }

    @Test
    void namesAndMetadata() throws Exception {
        update("CREATE TABLE j5 (id INT PRIMARY KEY, name VARCHAR(20))", "INSERT INTO j5 VALUES (1, 'x')");
        ResultSet rs = cursor("SELECT id, name FROM j5", 0);
        assertTrue(rs.next());
        assertEquals("x", rs.getString("name"));
        // Column lookup ignores case.
        assertEquals(2, rs.findColumn("NaMe"));
        assertEquals(1, rs.getInt("ID"));
        // A prefix such as na does not match name; both this and an unknown name give S0022.
        fails("S0022", () -> rs.findColumn("na"));
        fails("S0022", () -> rs.findColumn("nothing"));
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        // Names come back in upper case: NAME and table J5.
        assertEquals("NAME", md.getColumnName(2));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.VARCHAR, md.getColumnType(2));
        assertEquals("J5", md.getTableName(2));
    }

    private static void assertAt(ResultSet rs, boolean moved, int id) throws SQLException {
        assertTrue(moved);
        assertEquals(id, rs.getInt(1));
    }

    @Test
    void scrollingBufferedRows() throws Exception {
        update("CREATE TABLE j6 (id INT)", "INSERT INTO j6 VALUES (1), (2), (3), (4), (5)");
        ResultSet rs = query(ResultSet.TYPE_SCROLL_INSENSITIVE, READ_ONLY, "SELECT id FROM j6 ORDER BY id");
        assertTrue(rs.isBeforeFirst());
        assertAt(rs, rs.last(), 5);
        assertTrue(rs.isLast());
        assertAt(rs, rs.first(), 1);
        assertTrue(rs.isFirst());
        // absolute(-2) counts from the end, so with five rows it lands on 4; relative(2) from row
        // 2 then lands on 4 as well.
        assertAt(rs, rs.absolute(-2), 4);
        assertAt(rs, rs.absolute(2), 2);
        assertAt(rs, rs.relative(2), 4);
        assertAt(rs, rs.previous(), 3);
        assertEquals(3, rs.getRow());
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        assertAt(rs, rs.previous(), 5);
        rs.beforeFirst();
        // After beforeFirst, getRow reports 0 and next lands on row 1.
        assertEquals(0, rs.getRow());
        assertAt(rs, rs.next(), 1);
        ResultSet forward = query(FORWARD, READ_ONLY, "SELECT id FROM j6");
        // previous on a forward-only set must fail with state 01000.
        fails("01000", forward::previous);
    }

    @Test
    void serverCursorMoves() throws Exception {
        update("CREATE TABLE j7 (id INT PRIMARY KEY)", "INSERT INTO j7 VALUES (1), (2), (3), (4), (5)");
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // With a fetch size of 2 and five rows, the walks below must cross several fetch blocks in
        // both directions.
        st.setFetchSize(2);
        ResultSet rs = st.executeQuery("SELECT id FROM j7 ORDER BY id");
        assertEquals(2, rs.getFetchSize());
        String ids = "";
        while (rs.next()) {
            ids += rs.getInt(1);
        }
        while (rs.previous()) {
            ids += rs.getInt(1);
        }
        // Forward then backward reads every row once each way; the backward loop ends before the
        // first row.
        assertEquals("1234554321", ids);
        assertTrue(rs.isBeforeFirst());
        assertAt(rs, rs.absolute(-2), 4);
        assertAt(rs, rs.absolute(2), 2);
        assertAt(rs, rs.relative(2), 4);
        // relative(-3) from row 4 lands on row 1.
        assertAt(rs, rs.relative(-3), 1);
        assertAt(rs, rs.last(), 5);
        assertTrue(rs.isLast());
        assertEquals(5, rs.getRow());
        assertAt(rs, rs.first(), 1);
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        assertAt(rs, rs.previous(), 5);
        rs.beforeFirst();
        assertAt(rs, rs.next(), 1);
        // refreshRow rereads the current row, which must still hold 1.
        rs.refreshRow();
        assertEquals(1, rs.getInt(1));

        Statement dynamic = con.createStatement(1006, READ_ONLY);
        // Max rows 3 stops this cursor after three of the five rows.
        dynamic.setMaxRows(3);
        ResultSet limited = dynamic.executeQuery("SELECT id FROM j7 ORDER BY id");
        int rows = 0;
        while (limited.next()) {
            // getRow reports -1 on every row of this statement type.
            assertEquals(-1, limited.getRow());
            rows++;
        }
        assertEquals(3, rows);
    }

    @Test
    void updateTheCurrentRow() throws Exception {
        update("CREATE TABLE j8 (id INT PRIMARY KEY, name VARCHAR(20), qty INT, price DECIMAL(9,2), flag BIT,"
                + " stamp DATETIME, data VARBINARY(4), ratio FLOAT)",
                "INSERT INTO j8 VALUES (1, 'a', 1, 1, 0, NULL, NULL, 0), (2, 'b', 2, 2, 0, NULL, NULL, 0)");
        ResultSet rs = cursor("SELECT * FROM j8 ORDER BY id", 0);
        rs.next();
        Timestamp stamp = Timestamp.valueOf("2021-06-07 08:09:10");
        rs.updateString("name", "A1");
        rs.updateInt(3, 7);
        rs.updateBigDecimal("price", new BigDecimal("9.99"));
        rs.updateBoolean(5, true);
        rs.updateTimestamp("stamp", stamp);
        rs.updateBytes(7, new byte[] { 1, 2 });
        rs.updateObject("ratio", Double.valueOf(0.25));
        // All pending values go to the database in one updateRow; the getters below must show them
        // without a new query.
        rs.updateRow();
        assertEquals("A1", rs.getString(2));
        assertEquals(7, rs.getInt(3));
        assertEquals(new BigDecimal("9.99"), rs.getBigDecimal(4));
        assertTrue(rs.getBoolean(5));
        assertEquals(stamp, rs.getTimestamp(6));
        assertEquals("0102", rs.getString(7));
        assertEquals(0.25, rs.getDouble(8));
        // The fresh query confirms the stored values, with the BIT shown as TRUE and the bytes as
        // hex.
        assertEquals("A1,7,9.99,TRUE,2021-06-07 08:09:10,0102,0.25",
                column("SELECT CONCAT_WS(',', name, qty, price, flag, stamp, RAWTOHEX(data), ratio) FROM j8 WHERE id = 1"));
        rs.next();
        rs.updateString(2, "lost");
        // cancelRowUpdates discards the pending 'lost', so the following updateRow leaves row 2 as
        // b.
        rs.cancelRowUpdates();
        rs.updateRow();
        assertEquals("b", column("SELECT name FROM j8 WHERE id = 2"));

        update("CREATE TABLE j8a (id INT PRIMARY KEY, x VARCHAR(9))", "CREATE TABLE j8b (bid INT PRIMARY KEY, y VARCHAR(3))",
                "INSERT INTO j8a VALUES (1, 'x')", "INSERT INTO j8b VALUES (1, 'y')");
        ResultSet join = cursor("SELECT j8a.id, x, bid, y FROM j8a JOIN j8b ON id = bid", 0);
        join.next();
        join.updateString(2, "x2");
        join.updateString("y", "y2");
        // One updateRow on a join row must write x into j8a and y into j8b.
        join.updateRow();
        assertEquals("x2 y2", column("SELECT x || ' ' || y FROM j8a JOIN j8b ON id = bid"));
    }

    @Test
    void insertARow() throws Exception {
        update("CREATE TABLE j9 (id INT IDENTITY PRIMARY KEY, name VARCHAR(20) DEFAULT 'none')");
        ResultSet rs = cursor("SELECT id, name FROM j9", 0);
        rs.moveToInsertRow();
        rs.updateString("name", "new");
        // On the insert row, a column already set can be read back.
        assertEquals("new", rs.getString("name"));
        // Reading a column not yet set on the insert row fails with S1010.
        fails("S1010", () -> rs.getInt("id"));
        rs.insertRow();
        rs.moveToCurrentRow();
        assertEquals("new", rs.getString(2));
        rs.moveToInsertRow();
        // Inserting with nothing set lets the IDENTITY give id 2 and the DEFAULT give none.
        rs.insertRow();
        assertEquals("1 new,2 none", column("SELECT id || ' ' || name FROM j9 ORDER BY id"));
    }

    @Test
    void deleteARow() throws Exception {
        update("CREATE TABLE j10 (id INT PRIMARY KEY)", "INSERT INTO j10 VALUES (1), (2), (3)");
        ResultSet rs = cursor("SELECT id FROM j10 ORDER BY id", 2);
        // absolute(2) puts the cursor on id 2.
        rs.absolute(2);
        assertFalse(rs.rowDeleted());
        rs.deleteRow();
        // rowDeleted turns true only after deleteRow on that row.
        assertTrue(rs.rowDeleted());
        assertEquals("1,3", column("SELECT id FROM j10 ORDER BY id"));
    }

    @Test
    void close() throws Exception {
        update("CREATE TABLE j11 (id INT PRIMARY KEY)", "INSERT INTO j11 VALUES (1)");
        ResultSet rs = cursor("SELECT id FROM j11", 0);
        rs.next();
        rs.close();
        assertTrue(rs.isClosed());
        // Reading after close fails with 24000.
        fails("24000", () -> rs.getInt(1));
        // A second close must not throw.
        rs.close();
        assertEquals("1", column("SELECT id FROM j11"));
    }

    @Test
    void theRestOfTheSurface() throws Exception {
        update("CREATE TABLE j12 (id INT)", "INSERT INTO j12 VALUES (1)");
        Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, READ_ONLY);
        st.setCursorName("c12");
        ResultSet rs = st.executeQuery("SELECT id FROM j12");
        rs.next();
        assertNull(rs.getWarnings());
        rs.clearWarnings();
        assertSame(st, rs.getStatement());
        assertEquals("c12", rs.getCursorName());
        assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
        assertEquals(READ_ONLY, rs.getConcurrency());
        // An unknown fetch direction, a negative fetch size and absolute(0) are all refused with
        // S1009.
        fails("S1009", () -> rs.setFetchDirection(999));
        fails("S1009", () -> rs.setFetchSize(-1));
        fails("S1009", () -> rs.absolute(0));
        // getRef and getArray are unsupported and give IM001.
        fails("IM001", () -> rs.getRef(1));
        fails("IM001", () -> rs.getArray("id"));
        // updateInt is accepted on this read-only set, but updateRow, deleteRow and
        // moveToInsertRow each then fail with 24000.
        rs.updateInt(1, 2);
        fails("24000", rs::updateRow);
        fails("24000", rs::deleteRow);
        fails("24000", rs::moveToInsertRow);
    }
}
