/*
 * Carries one statement's settings (result type, concurrency, fetch size, max rows and cursor
 * name) and turns executeQuery and executeUpdate into requests on the shared g connection. Each
 * call holds the connection's monitor from sending the request until the whole reply is read, so
 * requests from different statements never interleave on the socket. Queries fill a
 * CursorResultSet that takes this statement's settings. Updates read the reply only for the row
 * count, which the reply reader stores in updateCount.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

/**
 * The statement. Read-only queries that are forward-only or scroll-insensitive are sent as a SQL
 * batch and their rows buffered; other queries open a server cursor through sp_cursoropen.
 */
class a implements Statement {

    g h; // the connection
    int S; // the fetch size, 0 at first
    int updateCount = -1; // the row count of the last DONE

    private final int resultType;
    private final int concurrency;
    private int maxRows;
    private String cursorName;
    private boolean closed;

    a(g connection, int resultType, int concurrency) {
        h = connection;
        this.resultType = resultType;
        this.concurrency = concurrency;
    }

    /** Upper-case hex, two digits a byte. */
    static String for__2(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // b[i] >> 4 sign-extends a negative byte and & 15 keeps only the nibble, so byte 0xFF
            // gives index 15 twice, FF, and byte 0x3A gives 3A.
            s.append("0123456789ABCDEF".charAt(b[i] >> 4 & 15)).append("0123456789ABCDEF".charAt(b[i] & 15));
        }
        return s.toString();
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        // The result copies type, concurrency, max rows and cursor name now, so later setters on
        // this statement do not change it.
        CursorResultSet rs = new CursorResultSet(this);
        rs.resultType = resultType;
        rs.concurrency = concurrency;
        rs.rowLimit = maxRows;
        rs.cursorName = cursorName;
        // Request and reply must stay paired on the one socket, and the reply buffer in g is
        // shared, so the whole round trip runs under the connection's monitor.
        synchronized (h) {
            // Read-only results that are forward-only or scroll-insensitive take the batch path.
            // Every other combination opens a cursor, such as TYPE_SCROLL_SENSITIVE with
            // CONCUR_UPDATABLE in the example.
            if (concurrency == ResultSet.CONCUR_READ_ONLY && (resultType == ResultSet.TYPE_FORWARD_ONLY
                    || resultType == ResultSet.TYPE_SCROLL_INSENSITIVE)) {
                // Packet type 1 sends the SQL as a batch. The reply reader then buffers every ROW
                // into rs, which is why endReached is set at once.
                h.a((byte) 1, sql, this);
                h.a(this, null, rs);
                rs.endReached = true;
            } else {
                // sp_cursoropen(cursor OUT, stmt, scrollopt, ccopt, rowcount OUT)
                int scrollOption = resultType == ResultSet.TYPE_FORWARD_ONLY ? 0x0004 : resultType == 1006 ? 0x0002 : 0x0001;
                // Only CONCUR_UPDATABLE sends 0x0004; any other concurrency sends 0x0001.
                int ccOption = concurrency == ResultSet.CONCUR_UPDATABLE ? 0x0004 : 0x0001;
                // The null entries are the OUT cursor and the row count, written as NULL INTEGER
                // values; -12350 marks the first entry as the procedure name.
                Object[] params = { "sp_cursoropen", null, sql, new Integer(scrollOption), new Integer(ccOption), null };
                int[] types = { -12350, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER };
                // A true entry sets the parameter's status byte to 1; here only the two OUT
                // parameters have it.
                boolean[] defaults = { false, true, false, false, false, true };
                // Packet type 3 sends an RPC. The lengths array matters only to stream and long
                // types, and no parameter here uses one.
                h.a((byte) 3, params, new int[6], types, defaults, 6, this);
                // RETURNSTATUS and RETURNVALUE tokens are appended here in reply order, while the
                // cursor's rows go to rs.
                Vector results = new Vector();
                h.a(this, results, rs);
                // Element 1 of results is taken as the cursor handle and decoded as a signed
                // little-endian integer; the whole vector is passed along as well.
                rs.bindCursor(new Integer((int) g.a((byte[]) results.elementAt(1))), results);
            }
        }
        return rs;
    }

    public int executeUpdate(String sql) throws SQLException {
        synchronized (h) {
            // Reset before sending so that a reply whose DONE tokens carry no count, such as
            // CREATE TABLE, returns -1. When several DONE tokens carry a count, the last one wins.
            updateCount = -1;
            h.a((byte) 1, sql, this);
            // No result is passed, so any rows in the reply are read and dropped.
            h.a(this, null, null);
            return updateCount;
        }
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public Connection getConnection() {
        return h;
    }

    public void setFetchSize(int rows) {
        S = rows;
    }

    public int getFetchSize() {
        return S;
    }

    public void setMaxRows(int max) {
        maxRows = max;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setCursorName(String name) {
        cursorName = name;
    }

    public int getResultSetType() {
        return resultType;
    }

    public int getResultSetConcurrency() {
        return concurrency;
    }

    /**
     * The statement keeps no warnings; INFO messages from a query reply are chained on its result
     * set instead.
     */
    public SQLWarning getWarnings() {
        return null;
    }

    public void clearWarnings() {
    }

    public void addBatch(String sql) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void cancel() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void clearBatch() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void closeOnCompletion() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    /**
     * Only executeQuery and executeUpdate(String) run SQL, so callers must know in advance whether
     * the SQL returns rows.
     */
    public boolean execute(String sql) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean execute(String sql, int value1) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int[] executeBatch() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int executeUpdate(String sql, int value1) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getFetchDirection() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getMaxFieldSize() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean getMoreResults() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean getMoreResults(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getQueryTimeout() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public ResultSet getResultSet() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getResultSetHoldability() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getUpdateCount() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isPoolable() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setEscapeProcessing(boolean flag) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setFetchDirection(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setMaxFieldSize(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setPoolable(boolean flag) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setQueryTimeout(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }
}
