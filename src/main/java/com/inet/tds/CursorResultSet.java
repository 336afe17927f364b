/*
 * Implements a JDBC ResultSet over rows held as byte-array cells in one flat array, either fully
 * buffered (no cursor handle) or loaded block by block from a server cursor through sp_cursorfetch
 * calls. bindCursor must run before any cursor operation: it sets the handle and sizes the
 * parameter arrays that fetch, close, insertRow, updateRow and deleteRow fill before execute sends
 * them. Each getter finds the raw cell by rowIndex and column, then decodes it by the column's TDS
 * type code in metadata.I or through conn.do__4. The update methods stage values in parallel
 * arrays that the row operations turn into sp_cursor parameters. blockStart, rowIndex and
 * currentRow together track position, and fetch keeps them consistent.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

public class CursorResultSet implements ResultSet {

    /**
     * TDS type codes compared against metadata.I entries to choose how getLong and getDouble
     * decode a cell and which SQL type updateObject attaches to a value; the three package-visible
     * ones can be read by other classes in the package.
     */
    private final static int TDS_BIT = 50;
    private final static int TDS_SMALLDATETIME = 58;
    private final static int TDS_DATETIME = 61;
    private final static int TDS_DATETIMEN = 111;
    private final static int TDS_REAL = 59;
    private final static int TDS_FLOAT = 62;
    private final static int TDS_FLOATN = 109;
    private final static int TDS_IMAGE = 34;
    private final static int TDS_INT1 = 48;
    private final static int TDS_INT2 = 52;
    private final static int TDS_INT4 = 56;
    private final static int TDS_INTN = 38;
    private final static int TDS_SMALLMONEY = 122;
    private final static int TDS_MONEY = 60;
    private final static int TDS_MONEYN = 110;
    private final static int TDS_DECIMAL = 106;
    private final static int TDS_NUMERIC = 108;
    private final static int TDS_TEXT = 35;
    final static int TDS_BINARY = 45;
    private final static int TDS_VARBINARY = 37;
    private final static int TDS_CHAR = 47;
    private final static int TDS_VARCHAR = 39;
    private final static int TDS_BITN = 104;
    final static int TDS_BIGBINARY = 173;
    private final static int TDS_BIGVARBINARY = 165;
    private final static int TDS_BIGVARCHAR = 167;
    private final static int TDS_BIGCHAR = 175;
    final static int TDS_NCHAR = 239;
    private final static int TDS_NTEXT = 99;
    private final static int TDS_NVARCHAR = 231;
    private final static int TDS_INT8 = 127;
    private final static int TDS_UDT = 240;
    private final static int TDS_UDT_MAX = 496;
    private final static int TDS_UDT_OTHER = 752;
    private final static int TDS_XML = 241;
    private final static int TDS_VARCHAR_MAX = 423;
    private final static int TDS_VARBINARY_MAX = 421;
    private final static int TDS_NVARCHAR_MAX = 487;

    /**
     * Fetch-type values passed as the fetch-type argument of sp_cursorfetch. fetch compares
     * fetchType to FETCH_RELATIVE and FETCH_PREV with ==, so callers must pass these exact Integer
     * instances, not equal new ones.
     */
    final static Integer FETCH_SIZE_DEFAULT = new Integer(0);
    private final static Integer FETCH_FIRST = new Integer(1);
    private final static Integer FETCH_NEXT = new Integer(2);
    private final static Integer FETCH_PREV = new Integer(4);
    private final static Integer FETCH_LAST = new Integer(8);
    private final static Integer FETCH_ABSOLUTE = new Integer(16);
    private final static Integer FETCH_RELATIVE = new Integer(32);
    final static Integer FETCH_REFRESH = new Integer(128);
    private final static Integer FETCH_INFO = new Integer(256);
    /**
     * Operation codes placed in parameter slot 2 of the sp_cursor calls built by insertRow,
     * deleteRow and updateRow.
     */
    private final static Integer OP_INSERT = new Integer(4);
    private final static Integer OP_DELETE = new Integer(34);
    private final static Integer OP_UPDATE = new Integer(33);


    // package to receive resultsets in TDS stream

    boolean wasNull = false;
    boolean endReached = false; // reached the end of ResultSet

    // row buffer
    c metadata;

    /**
     * Cells of all buffered rows, row after row: the cell for internal column i of buffered row r
     * sits at r * columnCount + i. addRow doubles the array when full, and close sets it to null,
     * which is what isClosed and getRawBytes test.
     */
    Object[] rows = new Object[10];
    /**
     * Number of filled cells; getRowCount divides it by the column count. fetch and refreshRow
     * reset it to 0 before a server call so the new block is written from index 0.
     */
    int cellCount = 0;
    /**
     * In buffered mode it runs from -1 (before first) to getRowCount() (after last); the move
     * methods clamp to these two ends.
     */
    int rowIndex = -1; // current position, in fetched block
    /**
     * insertRow sets 1, which makes getRawBytes re-fetch the current row before reading; fetch
     * sets it back to 0 after each server call.
     */
    int updateMode = 0; // 0: view mode, 1: update mode
    /**
     * Server row number of the first buffered row, taken from results element 2 after each server
     * fetch; fetch uses it to decide whether a target row is already buffered.
     */
    int blockStart = 0; // index of first row of block
    int currentRow = 0; // 0 means no current row, valid values from 1
    /**
     * Sent as-is in parameter slot 4 of sp_cursorfetch and also used to start a backward block
     * early; setFetchSize replaces it.
     */
    Integer fetchSize = FETCH_SIZE_DEFAULT; // for cursors use 0 for max
    /**
     * Set from results element 3 after each server fetch and -1 until then; isLast and negative
     * absolute() depend on it.
     */
    int rowCount = -1; // ROW_COUNT
    SQLWarning warnings;
    a statement;
    g conn;
    String cursorName;

    /**
     * While true, getLong, getDouble, getBytes and getObject return staged update values instead
     * of cell data; fetch clears it on every move.
     */
    boolean insertMode; // are we inserting a row now?
    /**
     * Staged changes, one entry per column, allocated by the first setValue and dropped by
     * cancelRowUpdates; updateLengths carries the stream lengths sent as parameter lengths.
     */
    boolean[] updatedColumns;
    Object[] updateValues;
    int[] updateTypes;
    int[] updateLengths;
    /**
     * A non-null handle switches every move and row operation to the server-cursor path;
     * bindCursor sets it and close clears it.
     */
    Integer cursorHandle;
    /**
     * Parallel parameter arrays built by bindCursor: slot 0 takes the procedure name and slot 1
     * the cursor handle, while later slots are filled per call before execute.
     */
    Object[] params;
    int[] paramTypes;
    int[] paramLengths;
    boolean[] paramDefaults;
    /**
     * Filled by conn.a inside execute; fetch reads elements 0, 2 and 3 as byte arrays holding
     * status, block start and row count.
     */
    Vector results; // output for parameter execution
    /**
     * When positive, next() on a cursor returns false without a server call once currentRow
     * reaches it.
     */
    int rowLimit;

    /**
     * Set by the first server fetch; until then isBeforeFirst probes the cursor with next().
     */
    private boolean fetched = false;
    /**
     * Becomes true once a server fetch returns any cell, so isAfterLast can tell an exhausted
     * result from one that was empty.
     */
    private boolean sawRows = false; // did we get at least one row?
    /**
     * Set by previous() and cleared by next(); isBeforeFirst and isAfterLast use it to decide
     * which end an empty block means.
     */
    private boolean movedBack = true; // last move was backwards, or no move yet

    /**
     * Copied from statement.S in the constructor and also used as the starting fetchSize.
     */
    int defaultFetchSize; // taken from the statement
    int resultType = ResultSet.TYPE_FORWARD_ONLY;
    int concurrency = ResultSet.CONCUR_READ_ONLY;


    /**
     * With a null statement, conn stays null and fetchSize keeps FETCH_SIZE_DEFAULT, but metadata
     * is still created.
     */
    public CursorResultSet(a statement) {
        this.statement = statement;
        if (statement != null) {
            conn = statement.h;
        }
        metadata = new c(statement, this);
        if (statement != null) {
            defaultFetchSize = statement.S;
            fetchSize = new Integer(defaultFetchSize);
        }
    }

    /**
     * With a cursor, moves one absolute row forward, and stops once rowLimit rows are passed when
     * rowLimit is positive. Without a cursor, steps through the buffered rows and returns false
     * past the last, where it stays. Clearing movedBack affects isAfterLast and isBeforeFirst.
     */
    public boolean next() throws SQLException {
        movedBack = false;
        try {
            if (cursorHandle != null) {
                // For example, with rowLimit 100 and currentRow 100 the call returns false at
                // once, so rows beyond the limit are never requested.
                if (rowLimit > 0 && currentRow >= rowLimit) {
                    return false;
                }
                return fetch(currentRow + 1, FETCH_NEXT);
            } else {
                // The first call moves rowIndex from -1 to 0, the first buffered row.
                rowIndex++;
                if (rowIndex < getRowCount()) {
                    return true;
                } else {
                    // Pinning rowIndex at the row count keeps repeated next() calls from running
                    // further past the end, and isAfterLast tests for exactly this value.
                    rowIndex = getRowCount();
                    return false;
                }
            }
        } catch (Throwable e) {
            // TdsDriver.a turns any caught Throwable into the exception thrown here, so runtime
            // failures of the fetch surface as this method's exception.
            throw TdsDriver.a(e);
        }
    }

    /**
     * Shorthand for an absolute fetch; getRawBytes and absolute() use it.
     */
    private boolean fetchAt(int row) throws SQLException {
        return fetch(row, FETCH_ABSOLUTE);
    }

    /**
     * Moves to a server row number. row is -1 when called from last(), and fetchType picks the
     * sp_cursorfetch mode. It returns true when the server status is 0 or 2 and the block start is
     * positive.
     */
    private boolean fetch(int row, Integer fetchType) throws SQLException {
        // Leaving the insert row and dropping staged changes comes first, so values set with
        // update methods but not yet sent are lost on any move.
        insertMode = false;
        cancelRowUpdates();
        try {
            // In view mode, a target already in the buffered block is served without a server
            // call: with blockStart 11 and 10 rows buffered, row 15 gives i = 4 and rowIndex
            // becomes 4.
            if (updateMode == 0) {
                int i = row - blockStart;
                if (0 <= i && i < getRowCount()) {
                    currentRow = row;
                    rowIndex = i;
                    return true;
                }
            }
            // Slot 1 already holds the cursor handle from bindCursor, so only the remaining slots
            // are set here.
            params[0] = "sp_cursorfetch";
            paramTypes[0] = -12352;
            params[2] = fetchType;
            paramTypes[2] = Types.INTEGER;
            int i = row;
            // A relative fetch sends an offset from the block start: blockStart 11, currentRow 13
            // and relative(5) give row 18 and i = 7.
            if (fetchType == FETCH_RELATIVE) {
                i = i - blockStart;
            } else if (i < blockStart && i > 0) {
                i = i - fetchSize.intValue() + 1;
                if (i <= 0) {
                    i = 1;
                }
            }
            params[3] = new Integer(i);
            paramTypes[3] = Types.INTEGER;
            params[4] = fetchSize;
            paramTypes[4] = Types.INTEGER;
            params[5] = "sp_cursorfetch"; // proc name;
            paramTypes[5] = -12350;
            params[6] = cursorHandle;
            paramTypes[6] = Types.INTEGER;
            params[7] = FETCH_INFO;
            paramTypes[7] = Types.INTEGER;
            params[8] = null;
            paramTypes[8] = Types.INTEGER;
            paramDefaults[8] = true;
            params[9] = null;
            paramTypes[9] = Types.INTEGER;
            paramDefaults[9] = true;

            // Resetting cellCount makes the rows arriving during execute overwrite the old block
            // from index 0.
            cellCount = 0;
            execute(10);

            // blockStart must be read before currentRow and rowIndex are derived from it below.
            blockStart = (int) g.a((byte[]) results.elementAt(2));
            fetched = true;
            if (!sawRows) {
                if (cellCount > 0) {
                    sawRows = true;
                }
            }

            // A negative row comes from last(), so the current row becomes the final row of the
            // returned block, e.g. blockStart 41 with 10 rows gives 50.
            if (row < 0) {
                currentRow = blockStart + getRowCount() - 1;
            } else {
                currentRow = row;
            }

            // For forward-only results, the block is treated as starting at the current row, which
            // makes rowIndex 0.
            if (resultType == TYPE_FORWARD_ONLY && blockStart > 0) {
                blockStart = currentRow;
            }
            rowIndex = currentRow - blockStart;

            // When the target lies outside the returned rows, a FETCH_PREV lands on the block's
            // last row and every other type lands on its first row. currentRow is then recomputed
            // to match, e.g. blockStart 21 with 10 rows and FETCH_PREV gives rowIndex 9 and
            // currentRow 30.
            if (0 > rowIndex || rowIndex >= getRowCount()) {
                if (fetchType == FETCH_PREV && getRowCount() > 0) {
                    rowIndex = getRowCount() - 1;
                } else {
                    rowIndex = 0;
                }
                currentRow = rowIndex + blockStart;
            }
            rowCount = (int) g.a((byte[]) results.elementAt(3));

            updateMode = 0;
            // A status other than 0 or 2, or a block start of 0, reports that no row was reached
            // even though the block and counters were updated.
            int status = (int) g.a((byte[]) results.elementAt(0));
            return (status == 0 || status == 2) && blockStart > 0;
        } catch (Throwable e) {
            throw TdsDriver.a(e);
        }
    }

    public void close() {
        // Leaves the cursor by clearing the handle and sending sp_cursorclose; params[1] still
        // holds the handle from bindCursor. Any error from the close call is ignored, and rows =
        // null then makes later reads fail with "ResultSet is closed."
        conn.a0.a("ResultSet.close");
        if (cursorHandle != null) {
            cursorHandle = null;
            params[0] = "sp_cursorclose";
            paramTypes[0] = -12350;
            try {
                execute(2);
            } catch (Exception e) {
            }
        }
        rows = null;
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    /**
     * Booleans become "1" or "0", byte arrays go through a.for__2, and any other object uses its
     * toString().
     */
    public String getString(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Boolean) {
            if (((Boolean) o).booleanValue()) {
                return "1";
            } else {
                return "0";
            }
        } else if (o instanceof byte[]) {
            return a.for__2((byte[]) o);
        } else {
            return o.toString();
        }
    }

    /**
     * Any nonzero numeric value is true. If getLong fails to parse text, the text counts as true
     * only when its first letter is 't' in either case, so "True" is true and "yes" is false. An
     * empty string rethrows the parse error.
     */
    public boolean getBoolean(int column) throws SQLException {
        try {
            return getLong(column) != 0;
        } catch (NumberFormatException e) {
            Object o = getObject(column);
            if (o instanceof String && ((String) o).length() > 0) {
                return ((String) o).toLowerCase().charAt(0) == 't';
            } else {
                throw TdsDriver.a(e);
            }
        }
    }

    /**
     * Out-of-range values are clamped rather than wrapped: 300 gives 127 and -1000 gives -128.
     * getShort and getInt follow the same rule.
     */
    public byte getByte(int column) throws SQLException {
        long v = getLong(column);
        if (v > Byte.MAX_VALUE) {
            return Byte.MAX_VALUE;
        } else if (v < Byte.MIN_VALUE) {
            return Byte.MIN_VALUE;
        } else {
            return (byte) v;
        }
    }

    public short getShort(int column) throws SQLException {
        long v = getLong(column);
        if (v > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        } else if (v < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        } else {
            return (short) v;
        }
    }

    public int getInt(int column) throws SQLException {
        long v = getLong(column);
        if (v > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (v < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else {
            return (int) v;
        }
    }

    /**
     * Decodes integer types straight from the cell bytes; an empty cell counts as null, returning
     * 0 and setting wasNull.
     */
    public long getLong(int column) throws SQLException {
        if (insertMode) {
            return ((Number) insertValue(column)).longValue();
        }

        byte[] data = getBytes(column);
        if (wasNull = (data == null || data.length == 0)) {
            return 0;
        }

        switch (metadata.I[column - 1]) {
        case TDS_INTN: // ntypes
        case TDS_INT1: // number types
        case TDS_BIT:
        case TDS_INT2:
        case TDS_INT4:
        case TDS_BITN: // boolean
            // A one-byte value is read unsigned, so 0xFF gives 255, not -1.
            if (data.length == 1) {
                return data[0] & 0xff;
            } else {
                return g.a(data);
            }

        case TDS_FLOAT:
        case TDS_FLOATN:
        case TDS_REAL: // float types
            // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
            return (long) getDouble(column);

        case TDS_DECIMAL: // numeric types
        case TDS_NUMERIC:
            // Byte 0 is the sign (0 gives a negative result) and the remaining bytes are the
            // magnitude. The scale digits are dropped by integer division: magnitude 12345 with
            // scale 2 gives 123. Cells longer than 8 bytes fall through to getObject.
            if (data.length <= 8) {
                long l = g.if__6(data, 1, data.length - 1);
                int scl = metadata.B[column - 1];
                while (scl-- > 0) {
                    l /= 10;
                }
                if (data[0] == 0) {
                    return -l;
                } else {
                    return l;
                }
            }
            break;
        }

        // Other types go through getObject; text is trimmed and parsed, and a non-numeric string
        // throws NumberFormatException, which getBoolean relies on.
        Object o = getObject(column);
        if (o instanceof Number) {
            return ((Number) o).longValue();
        } else {
            return Long.parseLong(o.toString().trim());
        }
    }

    public float getFloat(int column) throws SQLException {
        return (float) getDouble(column);
    }

    /**
     * Decodes float, money and integer cells from their bytes and sends every other type through
     * getObject.
     */
    public double getDouble(int column) throws SQLException {
        if (insertMode) {
            return ((Number) insertValue(column)).doubleValue();
        }

        byte[] data = getBytes(column);
        if (wasNull = (data == null || data.length == 0)) {
            return 0;
        }

        long l;
        switch (metadata.I[column - 1]) {
        case TDS_FLOAT:
        case TDS_FLOATN:
        case TDS_REAL:
            l = g.a(data);
            // A 4-byte cell holds float bits and an 8-byte cell holds double bits; any other
            // length raises an S1000 error.
            switch (data.length) {
            case 4:
                return Float.intBitsToFloat((int) l);
            case 8:
                return toDouble(l);
            default:
                throw TdsDriver.a(
                        "Unknown float data type. length:" + data.length, "S1000");
            }

        case TDS_MONEY:
        case TDS_MONEYN:
        case TDS_SMALLMONEY:
            switch (data.length) {
            case 4:
            case 8:
                // Money is a scaled integer in units of 1/10000, so a raw value of 123456 gives
                // 12.3456.
                return g.int_(data, 0, data.length) / 10000.0;
            default:
                throw TdsDriver.a("Unknown currency data type. length:" + data.length,
                        "S1000");
            }

        case TDS_INTN:
        case TDS_INT1:
        case TDS_BIT:
        case TDS_INT2:
        case TDS_INT4:
            return g.a(data);
        }

        // Decimal, numeric and character types reach this point; text is parsed with
        // Double.valueOf.
        Object o = getObject(column);
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else {
            return Double.valueOf(o.toString()).doubleValue();
        }
    }

    private double toDouble(long l) {
        return Double.longBitsToDouble(l);
    }

    /**
     * A value that is not a BigDecimal is widened from its double, so its binary expansion carries
     * over before rounding. Rescaling uses ROUND_HALF_EVEN, so 2.345 at scale 2 gives 2.34.
     */
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        Number d = (Number) getObject(column);
        BigDecimal r;
        if (d == null) {
            return null;
        } else if (d instanceof BigDecimal) {
            r = (BigDecimal) d;
        } else {
            r = new BigDecimal(d.doubleValue());
        }
        if (r.scale() != scale) {
            return r.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        } else {
            return r;
        }
    }

    public byte[] getBytes(int column) throws SQLException {
        if (insertMode) {
            return (byte[]) insertValue(column);
        }
        // metadata.a maps the JDBC column number to the index used for metadata arrays and cells.
        // Unlike the numeric getters, an empty array here is returned as-is and does not set
        // wasNull.
        byte[] data = getRawBytes(metadata.a(column));
        if (wasNull = (data == null)) {
            return null;
        } else {
            return data;
        }
    }

    public java.sql.Date getDate(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null) {
            return null;
        }

        try {
            // A Timestamp is cut down to its year, month and day. Any other object makes the cast
            // fail and is parsed with Date.valueOf, which expects the yyyy-mm-dd form.
            if (o instanceof java.sql.Date)
                return (java.sql.Date) o;
            else
                return new java.sql.Date(((Timestamp) o).getYear(), ((Timestamp) o).getMonth(),
                        ((Timestamp) o).getDate());
        } catch (Exception e) {
            try {
                return java.sql.Date.valueOf(o.toString().trim());
            } catch (Exception e2) {
                throw TdsDriver.a("Can't convert '" + o + "' to Date.", "S1000");
            }
        }
    }

    public java.sql.Time getTime(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null) {
            return null;
        }
        try {
            // Only a Timestamp yields a time directly. A Date's string has no time part, so
            // Time.valueOf rejects it and the S1000 conversion error is thrown.
            return new java.sql.Time(((Timestamp) o).getHours(), ((Timestamp) o).getMinutes(),
                    ((Timestamp) o).getSeconds());
        } catch (Exception e) {
            try {
                return java.sql.Time.valueOf(o.toString().trim());
            } catch (Exception e2) {
                throw TdsDriver.a("Can't convert '" + o + "' to Time.", "S1000");
            }
        }
    }

    public java.sql.Timestamp getTimestamp(int column) throws SQLException {
        Object o = getObject(column);
        if (o == null) {
            return null;
        }
        try {
            // A value that is not a Timestamp fails the cast and is parsed from its trimmed string
            // instead.
            return (java.sql.Timestamp) o;
        } catch (Exception e) {
            try {
                return java.sql.Timestamp.valueOf(o.toString().trim());
            } catch (Exception e2) {
                throw TdsDriver.a("Can't convert '" + o + "' to Timestamp.",
                        "S1000");
            }
        }
    }

    /**
     * Binary column types (BINARY, VARBINARY and LONGVARBINARY) are turned into text through
     * a.for__2 first. Other types stream the raw cell bytes.
     */
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        byte[] column = getBytes(columnIndex);
        if (column != null) {
            switch (metadata.getColumnType(columnIndex)) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                return new StringBufferInputStream(a.for__2(column));
            default:
                return new ByteArrayInputStream(column);
            }
        } else {
            return null;
        }
    }

    /**
     * Writes each char as two big-endian bytes, so 'A' (0x0041) becomes 0x00, 0x41 and the stream
     * is twice the string length.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String column = getString(columnIndex);
        if (column != null) {
            int len = column.length();
            byte[] buf = new byte[len * 2];
            for (int i = 0; i < len; i++) {
                char c = column.charAt(i);
                buf[2 * i] = (byte) (c >> 8);
                buf[2 * i + 1] = (byte) c;
            }
            return new ByteArrayInputStream(buf);
        } else {
            return null;
        }
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] column = getBytes(columnIndex);
        if (column == null) {
            return null;
        } else {
            return new ByteArrayInputStream(column);
        }
    }

    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public java.sql.Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public String getCursorName() throws SQLException {
        return cursorName;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return metadata;
    }

    /**
     * i is the internal column index from metadata.a. Before reading, the current row is
     * re-fetched when an insert is pending and refreshed when updateRow marked it with status 128,
     * so the cell reflects the server's state.
     */
    private byte[] getRawBytes(int i) throws SQLException {
        if (rows == null) {
            throw TdsDriver.a("ResultSet is closed.", "24000");
        }
        // check that we have up to date data
        switch (updateMode) {
        case 1: // INSUPD
            cellCount = 0;
            fetchAt(currentRow);
            break;
        }
        try {
            switch (currentStatus()) {
            case 128: // INSROW_DEL:
                refreshRow();
                break;
            }

            // With 3 columns, rowIndex 2 and i 1, the cell is 7. A cell at or past cellCount, or a
            // negative one when rowIndex is -1, is reported as "No current row".
            int cell = metadata.long_.length * rowIndex + i;
            if (cell >= cellCount) {
                throw TdsDriver.a("No current row", "S1109");
            }
            return (byte[]) rows[cell];
        } catch (ArrayIndexOutOfBoundsException e) {
            throw TdsDriver.a("No current row", "S1109");
        }
    }

    public Object getObject(int column) throws SQLException {
        // rowset does IO for blobs
        if (column == -1234) {
            return this;
        }
        if (insertMode) {
            return insertValue(column);
        } else {
            int columnIndex = metadata.a(column);
            byte[] d = getRawBytes(columnIndex);
            // conn.do__4 receives the raw bytes with the column's type code and its metadata.B
            // entry, the value getLong uses as the scale. A null result sets wasNull.
            Object o = conn.do__4(d, metadata.I[columnIndex],
                    metadata.B[columnIndex]);
            wasNull = (o == null);
            return o;
        }
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * Looks the name up in a character trie stored in metadata.L, built on first use. Each node is
     * three ints (character, start of child list, 1-based column or 0), siblings sit next to each
     * other, and -1 ends a list. For columns "id" and "name", "ID" matches 'i', descends, matches
     * 'd' as the last character and returns 1.
     */
    public int findColumn(String columnName) throws SQLException {
        int[] index = metadata.L;
        if (index == null) {
            index = metadata.L = buildColumnIndex();
        }

        int len = columnName.length();

        // advance chars in the matrix
        int pos = 0;
        i: for (int c = 0; c < len; c++) {
            // OR-ing 0x20 lowercases ASCII letters, so matching ignores their case; other
            // characters that differ only in that bit, such as '@' and '`', also match each other.
            int chari = columnName.charAt(c) | 0x20;
            while (index[pos] != -1) {
                if (index[pos] == chari) {
                    // Reaching the last character on a node with column 0 means the name is only a
                    // prefix of a longer column name, so the search continues and ends as not
                    // found.
                    if (c == len - 1 && index[pos + 2] != 0) {
                        return index[pos + 2];
                    } else {
                        pos = index[pos + 1];
                        // A child pointer of 0 means the node has no child list, so longer names
                        // cannot match.
                        if (pos == 0) {
                            break i; // not found
                        }
                        continue i;
                    }
                }
                pos += 3;
            }
            // Reaching the -1 end marker without a match ends the search. An empty name skips the
            // loop, so both cases throw S0022.
            break;
        }
        throw TdsDriver.a("Column '" + columnName + "' not found.", "S0022");
    }

    /**
     * Columns are inserted from last to first, so when two names are equal ignoring case, the
     * lower column number is written last and wins: columns "A" and "a" make findColumn("a")
     * return 1.
     */
    private int[] buildColumnIndex() throws SQLException {
        // count number of required elements in matrix
        String[] longs = metadata.long_;
        int count = metadata.getColumnCount();
        int l = 1;
        for (int i = count; i > 0;) {
            l += longs[--i].length();
        }
        // Sized from the total length of all names plus one, doubled and times three ints, to
        // leave room for a node and an end marker per character.
        int[] index = new int[l * 2 * 3]; // three ints per node: char, next node, column
        index[0] = -1;
        int inext = 3;
        for (int i = count; i > 0;) {
            String str = longs[--i];
            int strl = str.length();
            int node = 0;
            for (int c = 0; c < strl; c++) {
                int chari = str.charAt(c) | 0x20;
                n: while (true) {
                    // Reaching an end marker means the character is not among the siblings. The
                    // tail from this slot is shifted right by three to open a node here, and every
                    // child pointer into the moved region is raised by three to follow it.
                    if (index[node] == -1) {
                        // free node; insert
                        System.arraycopy(index, node, index, node + 3, inext - node);
                        inext = inext + 3;
                        for (int j = 1; j < inext; j = j + 3) {
                            if (index[j] > node) {
                                index[j] += 3;
                            }
                        }
                        index[node] = chari;
                        if (c == strl - 1) {
                            index[node + 2] = i + 1;
                        } else {
                            // The remaining characters become a chain of one-node lists, each
                            // followed by its own -1 marker, so each next pointer skips six ints.
                            // For "ab" in an empty trie the layout becomes ['a', 6, 0], [-1 …],
                            // ['b', 0, column], [-1 …].
                            index[node + 1] = inext;
                            c++;
                            for (; c < strl; c++) {
                                index[inext] = str.charAt(c) | 0x20;
                                if (c == strl - 1) {
                                    index[inext + 2] = i + 1;
                                } else {
                                    index[inext + 1] = inext + 6;
                                }
                                inext = inext + 3;
                                index[inext] = -1;
                                inext = inext + 3;
                            }
                        }
                    } else {
                        // partly matched; check char
                        if (index[node] != chari) {
                            node += 3;
                            continue n;
                        } else if (c == strl - 1) {
                            // An existing node can still receive a column number, for a name that
                            // is a prefix of one inserted earlier.
                            index[node + 2] = i + 1;
                        } else {
                            // A matching node without children gets an empty list (only its -1
                            // marker) allocated at the end of the array before descending.
                            int t = index[node + 1];
                            if (t == 0) {
                                index[node + 1] = inext;
                                t = inext;
                                index[inext] = -1;
                                inext += 3;
                            }
                            node = t;
                        }
                    }
                    break n;
                }
            }
        }
        return index;
    }

    /**
     * Whole rows only; cells are always added a full row at a time by the stream reader.
     */
    private int getRowCount() throws SQLException {
        return cellCount / metadata.long_.length;
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String column = getString(columnIndex);
        if (column == null) {
            return null;
        }
        return new StringReader(column);
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        } else if (o instanceof Number) {
            return new BigDecimal(((Number) o).doubleValue());
        } else {
            return new BigDecimal(o.toString());
        }
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    public boolean isBeforeFirst() throws SQLException {
        // On the first call with a cursor, next() loads the first block and the position is then
        // reset to before the first row. Because that probe clears movedBack, an empty cursor
        // result then reports false.
        if (!fetched) {
            if (cursorHandle != null) {
                next();
                if (cursorHandle != null) {
                    currentRow = 0;
                }
                rowIndex = -1;
            }
        }

        if (cellCount == 0) {
            return movedBack && cursorHandle != null;
        } else {
            return rowIndex == -1;
        }
    }

    public boolean isAfterLast() throws SQLException {
        // With no cells, the result is after-last only if rows were seen before and the last move
        // went forward.
        if (cellCount == 0) {
            return sawRows && !movedBack;
        }
        if (cursorHandle != null) {
            // On a cursor this requires currentRow 0 together with rowIndex at the row count;
            // buffered mode only compares rowIndex with the count.
            return currentRow == 0 && rowIndex == getRowCount();
        } else {
            return rowIndex >= getRowCount();
        }
    }

    public boolean isFirst() throws SQLException {
        return getRow() == 1;
    }

    public boolean isLast() throws SQLException {
        if (cursorHandle != null) {
            // Compares with the server's row count from the last fetch, so it is false until a
            // fetch has set a positive count.
            return currentRow == rowCount && rowCount > 0;
        } else {
            int count = getRowCount();
            return count > 0 && getRow() == count;
        }
    }

    /**
     * previous() checks scrollability, so this throws on forward-only results. In buffered mode
     * first() sets rowIndex 0 and previous() takes it to -1.
     */
    public void beforeFirst() throws SQLException {
        first();
        previous();
    }

    public void afterLast() throws SQLException {
        last();
        next();
    }

    /**
     * Buffered mode only resets rowIndex, which makes the result true when there is at least one
     * row.
     */
    public boolean first() throws SQLException {
        if (cursorHandle != null) {
            return fetch(1, FETCH_FIRST);
        } else {
            rowIndex = 0;
            return getRowCount() > 0;
        }
    }

    public boolean last() throws SQLException {
        if (cursorHandle != null) {
            return fetch(-1, FETCH_LAST);
        } else {
            int i = getRowCount();
            rowIndex = i - 1;
            return i > 0;
        }
    }

    /**
     * Buffered rows are numbered from 1: rowIndex 2 gives 3, and a position before or after the
     * rows gives 0.
     */
    public int getRow() throws SQLException {
        if (cursorHandle != null) {
            if (resultType == 1006) {
                return -1;
            } else {
                return currentRow < 0 ? 0 : currentRow;
            }
        } else {
            if (getRowCount() > rowIndex) {
                return rowIndex + 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Negative rows count from the end. On a cursor with no known count, last() is fetched first
     * to learn rowCount; with rowCount 50, -1 gives 50 and -60 is clamped to 0. Buffered with 5
     * rows, -2 gives rowIndex 3, while 9 sets rowIndex 5 and returns false.
     */
    public boolean absolute(int row) throws SQLException {
        if (row == 0) {
            throw TdsDriver.a("Cursor position (0) is invalid", "S1009");
        }
        if (cursorHandle != null) {
            if (row < 0) {
                if (rowCount < 0) {
                    last();
                }
                row = row + rowCount + 1;
                if (row < 0) {
                    row = 0;
                }
            }
            return fetchAt(row);
        } else {
            int i = getRowCount();
            if (row > 0) {
                rowIndex = row - 1;
            } else if (row < 0) {
                rowIndex = i + row;
            }
            if (rowIndex < 0) {
                rowIndex = -1;
                return false;
            } else if (rowIndex >= i) {
                rowIndex = i;
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean relative(int row) throws SQLException {
        // Only backward moves are refused on forward-only results; forward relative moves pass.
        if (row < 0) {
            checkScrollable();
        }

        if (cursorHandle != null) {
            return fetch(currentRow + row, FETCH_RELATIVE);
        } else {
            int i = getRowCount();
            // Buffered moves past either end are clamped to -1 or the row count and return false,
            // as in absolute().
            rowIndex = rowIndex + row;
            if (rowIndex < 0) {
                rowIndex = -1;
                return false;
            } else if (rowIndex >= i) {
                rowIndex = i;
                return false;
            }
            return true;
        }
    }

    private final void checkScrollable() throws SQLException {
        if (resultType == TYPE_FORWARD_ONLY) {
            throw TdsDriver.a("Illegal method's call for result set of type TYPE_FORWARD_ONLY.",
                    "01000");
        }
    }

    public boolean previous() throws SQLException {
        checkScrollable();
        // Marking the move as backward lets isBeforeFirst and isAfterLast read an empty block as
        // the start of the result.
        movedBack = true;
        if (cursorHandle != null) {
            return fetch(currentRow - 1, FETCH_PREV);
        } else {
            rowIndex--;
            if (rowIndex < 0) {
                rowIndex = -1;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Only the three JDBC fetch direction constants, FETCH_FORWARD to FETCH_UNKNOWN, are accepted.
     */
    public void setFetchDirection(int direction) throws SQLException {
        // The direction is only validated, not stored; getFetchDirection returns FETCH_UNKNOWN
        // whatever was set.
        if (direction < FETCH_FORWARD || FETCH_UNKNOWN < direction) {
            throw TdsDriver.a("Invalid fetch direction: " + direction, "S1009");
        }
    }

    public int getFetchDirection() throws SQLException {
        return FETCH_UNKNOWN;
    }

    /**
     * Zero is accepted. The new size takes effect with the next server fetch, both as slot 4 and
     * in the backward block start.
     */
    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0) {
            throw TdsDriver.a("Invalid fetch size: " + rows, "S1009");
        }
        fetchSize = new Integer(rows);
    }

    public int getFetchSize() throws SQLException {
        return fetchSize.intValue();
    }

    public int getType() throws SQLException {
        return resultType;
    }

    public int getConcurrency() throws SQLException {
        return concurrency;
    }

    public boolean rowUpdated() throws SQLException {
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    /**
     * Status 2 is what deleteRow writes into the row's status cell; buffered results report status
     * 0 and are never deleted.
     */
    public boolean rowDeleted() throws SQLException {
        try {
            if (currentStatus() == 2) {
                return true;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw TdsDriver.a("No current row", "S1109");
        }
        return false;
    }

    /**
     * The last cell of each row holds the row status in its first byte, read unsigned. With 4
     * columns and rowIndex 1 that cell is index 7, and rowIndex -1 gives -1, which throws
     * ArrayIndexOutOfBoundsException for callers to convert.
     */
    private int currentStatus() throws SQLException {
        if (cursorHandle != null) {
            int index = metadata.long_.length * (rowIndex + 1) - 1;
            if (index >= cellCount) {
                throw TdsDriver.a("No current row", "S1109");
            }
            return ((byte[]) rows[index])[0] & 0xff;
        } else {
            return 0;
        }
    }

    /**
     * An empty status cell is replaced by a 4-byte array so the status byte has room; only byte 0
     * is written.
     */
    private void setStatus(int status) throws SQLException {
        int index = metadata.long_.length * (rowIndex + 1) - 1;
        if (index >= cellCount) {
            throw TdsDriver.a("No current row", "S1109");
        }
        byte[] o = (byte[]) rows[index];
        if (o.length == 0) {
            o = new byte[4];
            rows[index] = o;
        }
        o[0] = (byte) status;
    }

    /**
     * Stages one value with the SQL type it will be sent as; the row operations read these arrays
     * later.
     */
    private void setValue(int column, Object value, int sqlType) throws SQLException {
        int columnIndex = metadata.a(column);
        try {
            // The staging arrays are created on the first update after cancelRowUpdates, which
            // every fetch calls.
            if (updatedColumns == null) {
                updatedColumns = new boolean[metadata.getColumnCount()];
                updateValues = new Object[updatedColumns.length];
                updateTypes = new int[updatedColumns.length];
                updateLengths = new int[updatedColumns.length];
            }

            // adjust scale
            if (sqlType == Types.DECIMAL && metadata.I[columnIndex] == TDS_DECIMAL) {
                if (value instanceof BigDecimal) {
                    int scl = metadata.B[columnIndex];
                    if (((BigDecimal) value).scale() > scl) {
                        value = ((BigDecimal) value).setScale(scl, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }

            updatedColumns[columnIndex] = true;
            updateValues[columnIndex] = value;
            updateTypes[columnIndex] = sqlType;
            if (conn.a0.a()) {
                conn.a0.a("value " + column + " = " + value);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw TdsDriver.a("No current row", "S1109");
        }
    }

    /**
     * Serves getters while on the insert row; a column that was never set raises S1010 rather than
     * returning null.
     */
    private Object insertValue(int column) throws SQLException {
        int ci = metadata.a(column);
        if (updatedColumns[ci]) {
            return updateValues[ci];
        } else {
            throw TdsDriver.a("Value for column " + column + " was not set on insert row.",
                    "S1010");
        }
    }

    public void updateNull(int column) throws SQLException {
        // A null is sent with the column's own JDBC type.
        setValue(column, null, metadata.getColumnType(column));
    }

    public void updateBoolean(int column, boolean x) throws SQLException {
        setValue(column, new Boolean(x), Types.BIT);
    }

    public void updateByte(int column, byte x) throws SQLException {
        setValue(column, new Byte(x), Types.TINYINT);
    }

    public void updateShort(int column, short x) throws SQLException {
        setValue(column, new Short(x), Types.SMALLINT);
    }

    public void updateInt(int column, int x) throws SQLException {
        setValue(column, new Integer(x), Types.INTEGER);
    }

    public void updateLong(int column, long x) throws SQLException {
        setValue(column, new Long(x), Types.BIGINT);
    }

    public void updateFloat(int column, float x) throws SQLException {
        setValue(column, new Float(x), Types.REAL);
    }

    public void updateDouble(int column, double x) throws SQLException {
        setValue(column, new Double(x), Types.DOUBLE);
    }

    public void updateBigDecimal(int column, BigDecimal x) throws SQLException {
        setValue(column, x, Types.DECIMAL);
    }

    public void updateString(int column, String x) throws SQLException {
        setValue(column, x, Types.VARCHAR);
    }

    public void updateBytes(int column, byte[] x) throws SQLException {
        setValue(column, x, Types.BINARY);
    }

    public void updateDate(int column, java.sql.Date x) throws SQLException {
        setValue(column, x, Types.DATE);
    }

    public void updateTime(int column, java.sql.Time x) throws SQLException {
        setValue(column, x, Types.TIME);
    }

    public void updateTimestamp(int column, java.sql.Timestamp x) throws SQLException {
        setValue(column, x, Types.TIMESTAMP);
    }

    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException {
        setValue(column, x, Types.LONGVARCHAR);
        // The stream length is kept so it can be sent as the parameter length next to the value;
        // the two update-stream methods below do the same.
        updateLengths[column - 1] = length;
    }

    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException {
        setValue(column, x, Types.LONGVARBINARY);
        updateLengths[column - 1] = length;
    }

    public void updateCharacterStream(int column, java.io.Reader x, int length)
            throws SQLException {
        setValue(column, x, -12348);
        updateLengths[column - 1] = length;
    }

    public void updateObject(int column, Object x, int scale) throws SQLException {
        updateObject(column, x);
    }

    /**
     * Chooses the SQL type from the column's TDS type code and the Java class of x, converting
     * text where the column type needs it. Combinations not handled by any branch fall to the
     * IM001 error at the end.
     */
    public void updateObject(int column, Object x) throws SQLException {
        try {
            if (x == null) {
                updateNull(column);
                return;
            }
            int type = metadata.I[metadata.a(column)];
            switch (type) {
            // bin types -----------
            case TDS_IMAGE:
            case TDS_VARBINARY:
            case TDS_BINARY:
            case TDS_BIGVARBINARY:
            case TDS_BIGBINARY:
                if (x instanceof InputStream) {
                    setValue(column, x, Types.LONGVARBINARY);
                    // For streams, the length comes from available() at the time of the call.
                    updateLengths[column - 1] = ((InputStream) x).available();
                } else if (x instanceof byte[] || x == null) {
                    setValue(column, x, Types.BINARY);
                } else if (x instanceof Blob) {
                    updateBlob(column, (Blob) x);
                } else {
                    // Other objects are sent as the bytes of their toString().
                    setValue(column, x.toString().getBytes(), Types.BINARY);
                }
                return;
            // char types ------
            case TDS_TEXT:
            case TDS_VARCHAR:
            case TDS_CHAR:
            case TDS_NTEXT:
            case TDS_BIGVARCHAR:
            case TDS_BIGCHAR:
            case TDS_NVARCHAR:
            case TDS_NCHAR:
                if (x instanceof Clob) {
                    updateClob(column, (Clob) x);
                } else {
                    setValue(column, String.valueOf(x), Types.VARCHAR);
                }
                return;
            // number types ------
            case TDS_INTN:
            case TDS_INT1:
            case TDS_INT2:
            case TDS_INT4:
            case TDS_INT8:
                if (x instanceof Long) {
                    setValue(column, x, Types.BIGINT);
                } else if (x instanceof Number) {
                    setValue(column, x, Types.INTEGER);
                } else if (x instanceof String) {
                    // Text is parsed into the column's integer width; text that fails to parse,
                    // such as "12a", is sent as VARCHAR instead.
                    try {
                        if (type == TDS_INT8) {
                            x = Long.valueOf((String) x);
                            setValue(column, x, Types.BIGINT);
                        } else {
                            x = Integer.valueOf((String) x);
                            setValue(column, x, Types.INTEGER);
                        }
                    } catch (Exception e) {
                        setValue(column, String.valueOf(x), Types.VARCHAR);
                    }
                } else {
                    break;
                }
                return;
            case TDS_BIT:
            case TDS_BITN:
                if (x instanceof Boolean) {
                    setValue(column, x, Types.BIT);
                } else if (x instanceof Number) {
                    setValue(column, x, Types.INTEGER);
                } else if (x instanceof String) {
                    try {
                        // Numeric text maps nonzero to TRUE, so "5" gives TRUE and "0" gives
                        // FALSE. Other text goes through Boolean.valueOf, so "true" in any case
                        // gives TRUE and "yes" gives FALSE.
                        setValue(column, Integer.parseInt((String) x) != 0 ? Boolean.TRUE
                                : Boolean.FALSE, Types.BIT);
                    } catch (Exception e2) {
                        try {
                            x = Boolean.valueOf((String) x);
                            setValue(column, x, Types.BIT);
                        } catch (Exception e3) {
                            setValue(column, String.valueOf(x), Types.VARCHAR);
                        }
                    }
                } else {
                    break;
                }
                return;
            // floating point, money and decimal types -----------
            case TDS_REAL:
            case TDS_MONEY:
            case TDS_FLOAT:
            case TDS_DECIMAL:
            case TDS_NUMERIC:
            case TDS_FLOATN:
            case TDS_MONEYN:
            case TDS_SMALLMONEY:
                if (x == null) {
                    setValue(column, x, Types.FLOAT);
                } else if (x instanceof BigDecimal) {
                    setValue(column, x, Types.DECIMAL);
                } else if (x instanceof Float) {
                    setValue(column, x, Types.REAL);
                } else if (x instanceof Double) {
                    setValue(column, x, Types.DOUBLE);
                } else if (x instanceof Number) {
                    // Integer-valued numbers go out as BIGINT; for other objects, text that Double
                    // cannot parse throws, and the outer catch wraps it.
                    setValue(column, x, Types.BIGINT);
                } else {
                    setValue(column, new Double(x.toString()), Types.DOUBLE);
                }
                return;
            // date, time, timestamp types -----------
            case TDS_SMALLDATETIME:
            case TDS_DATETIME:
            case TDS_DATETIMEN:
                if (x instanceof java.util.Date) {
                    setValue(column, x, Types.TIMESTAMP);
                } else if (x instanceof String) {
                    // Text is tried in order as a Timestamp, a Time, a Date and then
                    // java.util.Date's own parser; text matching none is sent as VARCHAR.
                    try {
                        x = Timestamp.valueOf((String) x);
                        setValue(column, x, Types.TIMESTAMP);
                    } catch (Exception e1) {
                        try {
                            x = Time.valueOf((String) x);
                            setValue(column, x, Types.TIME);
                        } catch (Exception e2) {
                            try {
                                x = Date.valueOf((String) x);
                                setValue(column, x, Types.DATE);
                            } catch (Exception e3) {
                                try {
                                    x = new java.util.Date((String) x);
                                    setValue(column, x, Types.TIMESTAMP);
                                } catch (Exception e4) {
                                    setValue(column, x, Types.VARCHAR);
                                }
                            }
                        }
                    }
                } else {
                    break;
                }
                return;
            // passed on with the column's own type code -----------
            case TDS_UDT:
            case TDS_UDT_MAX:
            case TDS_UDT_OTHER:
                // These columns are sent with their TDS type code as the parameter type, not a
                // JDBC type.
                setValue(column, x, type);
                return;
            default:
                break;
            }
            throw TdsDriver.a(
                    "updateObject( " + column + ", " + x.getClass() + " ) not supported on data type " + type + ".",
                    "IM001");

        } catch (Throwable e) {
            throw TdsDriver.a(e);
        }
    }

    public void updateNull(String columnName) throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateShort(String columnName, short x) throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateInt(String columnName, int x) throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(String columnName, long x) throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateString(String columnName, String x) throws SQLException {
        updateString(findColumn(columnName), x);
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        updateBytes(findColumn(columnName), x);
    }

    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateTime(String columnName, java.sql.Time x) throws SQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(String columnName, java.io.Reader reader, int length)
            throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    /**
     * Sends sp_cursor with OP_INSERT: slot 3 holds row 1 and slot 4 a blank, followed from slot 5
     * by one pair per staged column (name, then value). Two staged columns fill slots 5 to 8 and
     * the call uses 9 slots.
     */
    public void insertRow() throws SQLException {
        try {
            if (cursorHandle == null) {
                throw TdsDriver.a("ResultSet is read only.", "24000");
            }

            params[0] = "sp_cursor";
            paramTypes[0] = -12350;
            params[2] = OP_INSERT;
            paramTypes[2] = Types.INTEGER;
            params[3] = new Integer(1);
            paramTypes[3] = Types.INTEGER;
            params[4] = " ";
            paramTypes[4] = Types.VARCHAR;
            int pi = 5;

            if (updatedColumns != null) {
                for (int i = 0; i < updatedColumns.length; i++) {
                    if (updatedColumns[i]) {
                        // The name comes from metadata.new_ when it has an entry for the column,
                        // otherwise from metadata.long_.
                        if (metadata.new_ != null && metadata.new_[i] != null) {
                            params[pi] = metadata.new_[i];
                        } else {
                            params[pi] = metadata.long_[i];
                        }
                        paramTypes[pi++] = -12349;
                        // pi now points at the value slot, so the length, value and type all
                        // belong to that slot.
                        paramLengths[pi] = updateLengths[i];
                        params[pi] = updateValues[i];
                        paramDefaults[pi] = false;
                        paramTypes[pi++] = updateTypes[i];
                        updatedColumns[i] = false;
                    }
                }
            }

            // With nothing staged, a single VARCHAR parameter carries an INSERT ... DEFAULT VALUES
            // statement for the first column's table.
            if (pi == 5) {
                params[5] = "INSERT " + metadata.getTableName(1) + " DEFAULT VALUES";
                paramTypes[5] = Types.VARCHAR;
                pi++;
            }

            execute(pi);

            // Update mode makes the next cell read re-fetch the current row before returning data.
            updateMode = 1;
            currentRow = -1;
        } catch (Throwable e) {
            throw TdsDriver.a(e);
        }
    }

    public void updateRow() throws SQLException {
        // send the changed columns through sp_cursor, one call per base table
        try {
            if (cursorHandle == null) {
                throw TdsDriver.a("ResultSet is read only.", "24000");
            }

            if (updatedColumns != null) {
                params[0] = "sp_cursor";
                paramTypes[0] = -12350;
                params[2] = OP_UPDATE;
                paramTypes[2] = Types.INTEGER;
                // The row number is the position inside the buffered block, counted from 1, not
                // the server row number.
                params[3] = new Integer(rowIndex + 1);
                paramTypes[3] = Types.INTEGER;
                params[4] = " ";
                paramTypes[4] = Types.VARCHAR;
                int pi = 5;

                // One call carries all changed columns when no per-table split applies: metadata.M
                // holds fewer than two entries, metadata.m is null, or conn.f is set. With nothing
                // changed, the method returns without sending.
                if (metadata.M == null || metadata.M.length <= 1 || metadata.m == null
                        || conn.f) {
                    for (int i = 0; i < updatedColumns.length; i++) {
                        if (updatedColumns[i]) {
                            if (metadata.new_ != null && metadata.new_[i] != null) {
                                params[pi] = metadata.new_[i];
                            } else {
                                params[pi] = metadata.long_[i];
                            }
                            paramTypes[pi++] = -12349;
                            paramLengths[pi] = updateLengths[i];
                            params[pi] = updateValues[i];
                            paramDefaults[pi] = false;
                            paramTypes[pi++] = updateTypes[i];
                            updatedColumns[i] = false;
                        }
                    }
                    if (pi == 5) {
                        return;
                    }
                    execute(pi);
                    // Status 128 makes the next read refresh the row from the server.
                    setStatus(128); // INSROW_DEL;
                    return;
                } else {
                    // Each pass sends the changed columns of the first table still pending, with
                    // metadata.M for that table in slot 4. When the changes span several tables,
                    // the passes run between BEGIN TRAN and COMMIT TRAN. For columns 1 and 2 in
                    // table 0 and column 3 in table 1: pass one sends 1 and 2 and begins the
                    // transaction, pass two sends 3, and pass three sends nothing and commits.
                    synchronized (conn) {
                        boolean splitBatch = false;
                        boolean wasTransaction = false;
                        try {
                            do {
                                int table = -1;
                                pi = 5;
                                for (int i = 0; i < updatedColumns.length; i++) {
                                    if (updatedColumns[i]) {
                                        if (table == -1) {
                                            table = metadata.m[i];
                                        }
                                        if (table == metadata.m[i]) {
                                            if (metadata.new_ != null && metadata.new_[i] != null) {
                                                params[pi] = metadata.new_[i];
                                            } else {
                                                params[pi] = metadata.long_[i];
                                            }
                                            paramTypes[pi++] = -12349;
                                            paramLengths[pi] = updateLengths[i];
                                            params[pi] = updateValues[i];
                                            paramDefaults[pi] = false;
                                            paramTypes[pi++] = updateTypes[i];
                                            updatedColumns[i] = false;
                                        } else {
                                            splitBatch = true;
                                        }
                                    }
                                }
                                // The transaction is opened once, on the first pass that finds a
                                // second table, and before that pass's call is sent.
                                if (splitBatch && !wasTransaction) {
                                    conn.a((byte) 1, "BEGIN TRAN", null);
                                    conn.a0.a("BEGIN TRAN");
                                    wasTransaction = true;
                                    conn.a(null, null, null);
                                }

                                if (pi > 5) {
                                    params[4] = metadata.M[table];
                                    execute(pi);
                                    setStatus(128); // INSROW_DEL;
                                } else if (splitBatch) {
                                    conn.a((byte) 1, "COMMIT TRAN", null);
                                    conn.a0.a("COMMIT TRAN");
                                    conn.a(null, null, null);
                                }
                            } while (pi > 5);
                        } catch (Throwable e) {
                            // A failure in any pass rolls back a transaction opened above and then
                            // rethrows.
                            if (splitBatch) {
                                conn.a((byte) 1, "ROLLBACK TRAN", null);
                                conn.a0.a("ROLLBACK TRAN");
                                conn.a(null, null, null);
                            }
                            throw TdsDriver.a(e);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            throw TdsDriver.a(e);
        }
    }

    public void deleteRow() throws SQLException {
        try {
            if (cursorHandle == null) {
                throw TdsDriver.a("ResultSet is read only.", "24000");
            }

            params[0] = "sp_cursor";
            paramTypes[0] = -12350;
            params[2] = OP_DELETE;
            paramTypes[2] = Types.INTEGER;
            // Like updateRow, this addresses the row by its position in the block; status 2 then
            // makes rowDeleted() true.
            params[3] = new Integer(rowIndex + 1);
            paramTypes[3] = Types.INTEGER;
            execute(4);
            setStatus(2);
        } catch (Throwable e) {
            throw TdsDriver.a(e);
        }
    }

    public void refreshRow() throws SQLException {
        // Clearing cellCount makes the in-block check in fetch find no rows, so the row is always
        // requested from the server.
        cellCount = 0;
        fetch(currentRow, FETCH_REFRESH);
    }

    public void cancelRowUpdates() throws SQLException {
        // Only the flag array is dropped; the next setValue allocates all four arrays again.
        updatedColumns = null;
    }

    public void moveToInsertRow() throws SQLException {
        if (cursorHandle == null) {
            throw TdsDriver.a("ResultSet is read only.", "24000");
        }
        // Getters read staged values until a move or moveToCurrentRow clears this.
        insertMode = true;
    }

    public void moveToCurrentRow() throws SQLException {
        insertMode = false;
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public Object getObject(int i, java.util.Map map) throws SQLException {
        return getObject(i);
    }

    public Ref getRef(int i) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Blob getBlob(int i) throws SQLException {
        return makeLob(i, false);
    }

    public Clob getClob(int i) throws SQLException {
        return makeLob(i, true);
    }

    /**
     * Builds an h from the cell bytes, the connection and the column's type code; a null cell
     * gives null.
     */
    private h makeLob(int i, boolean clob) throws SQLException {
        byte[] data = getBytes(i);
        if (data == null) {
            return null;
        }
        int index = metadata.a(i);
        int type = metadata.I[index];
        return new h(data, conn, clob, type);
    }

    public java.sql.Array getArray(int i) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Object getObject(String colName, java.util.Map map) throws SQLException {
        return getObject(findColumn(colName), map);
    }

    public Ref getRef(String colName) throws SQLException {
        return getRef(findColumn(colName));
    }

    public Blob getBlob(String colName) throws SQLException {
        return getBlob(findColumn(colName));
    }

    public Clob getClob(String colName) throws SQLException {
        return getClob(findColumn(colName));
    }

    public java.sql.Array getArray(String colName) throws SQLException {
        return getArray(findColumn(colName));
    }

    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        // The conversion is done by conn.a with the cell bytes, the type code and the calendar;
        // the last argument is 2 here, 3 for Time and 1 for Timestamp.
        return (java.sql.Date) conn.a(getBytes(columnIndex),
                metadata.I[columnIndex - 1], cal, 2);
    }

    public java.sql.Date getDate(String columnName, Calendar cal) throws SQLException {
        return getDate(findColumn(columnName), cal);
    }

    public java.sql.Time getTime(int columnIndex, Calendar cal) throws SQLException {
        return (java.sql.Time) conn.a(getBytes(columnIndex),
                metadata.I[columnIndex - 1], cal, 3);
    }

    public java.sql.Time getTime(String columnName, Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        return (java.sql.Timestamp) conn.a(getBytes(columnIndex),
                metadata.I[columnIndex - 1], cal, 1);
    }

    public java.sql.Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    // switches to server cursor mode and prepares the parameter buffers
    void bindCursor(Integer cursorHandle, Vector results) throws SQLException {
        // Sizes the parameter arrays at 10 fixed slots plus two per column, so 3 columns give 16
        // slots. That covers the longest sp_cursor call, which has five leading slots and a
        // name/value pair for every column.
        this.cursorHandle = cursorHandle;
        int bindCount = 10 + metadata.getColumnCount() * 2;
        params = new Object[bindCount];
        paramTypes = new int[bindCount];
        paramLengths = new int[bindCount];
        paramDefaults = new boolean[bindCount];
        params[1] = this.cursorHandle;
        paramTypes[1] = Types.INTEGER;
        this.results = results;
    }

    // send the prepared sp_cursor* call and read its results
    private void execute(int size) throws SQLException {
        // Clearing results first keeps fetch from reading a previous call's values. The connection
        // lock covers both sending the first size slots and reading the reply, so concurrent users
        // of the connection cannot interleave.
        results.removeAllElements();
        synchronized (conn) {
            conn.a((byte) 3, params, paramLengths, paramTypes, paramDefaults,
                    size, statement);
            statement.h.a0.a(String.valueOf(params[0]));
            conn.a(statement, results, this);
        }
    }

    // --- package: resultset from TCP stream interface

    void addRow(Object row) {
        // The array doubles when full: the 11th cell grows 10 slots to 20, copying only the filled
        // cells.
        int len = rows.length;
        if (cellCount >= len) {
            Object[] old = rows;
            rows = new Object[len * 2];
            System.arraycopy(old, 0, rows, 0, cellCount);
        }
        rows[cellCount++] = row;
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        if (x == null) {
            setValue(columnIndex, null, Types.CLOB);
        } else {
            // An h clob is sent as-is when conn.aa is set. Otherwise conn.aI chooses a character
            // stream over an ASCII stream, and in all three cases the clob's length, cut to int,
            // becomes the parameter length.
            if (x instanceof h && conn.aa) {
                setValue(columnIndex, x, -12341);
            } else if (conn.aI) {
                setValue(columnIndex, x.getCharacterStream(), -12348);
            } else {
                setValue(columnIndex, x.getAsciiStream(), Types.LONGVARCHAR);
            }
            updateLengths[columnIndex - 1] = (int) x.length();
        }
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        if (x == null) {
            setValue(columnIndex, null, Types.BLOB);
        } else {
            // Blobs are always sent as a binary stream with their length, cut to int.
            setValue(columnIndex, x.getBinaryStream(), Types.LONGVARBINARY);
            updateLengths[columnIndex - 1] = (int) x.length();
        }
    }

    // JDBC 3 and 4 methods

    public int getHoldability() throws SQLException {
        // From here on, the JDBC 3 and 4 methods this class does not implement throw an IM001
        // error instead of returning a value.
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public String getNString(String columnLabel) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public String getNString(int columnIndex) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.net.URL getURL(String columnLabel) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public java.net.URL getURL(int columnIndex) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isClosed() throws SQLException {
        // close() nulls the row array, so its absence marks the result set closed.
        return rows == null;
    }

    public boolean isWrapperFor(Class<?> type) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public <T> T unwrap(Class<T> type) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

}
