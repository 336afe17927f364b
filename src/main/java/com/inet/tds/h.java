/*
 * Wraps one fetched cell as a read-only Blob and Clob at once. The constructor keeps the raw bytes
 * and, only when clob is true, also builds a String from them through the connection. Byte reads
 * then use data and character reads use text. Positions follow JDBC and are 1-based: each method
 * subtracts one before calling the 0-based Java array and String methods, and adds one to any
 * index it returns. Every ranged stream and every write method is refused.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A LOB over the bytes of one cell: as a Blob the bytes, as a Clob the cell's text (hex for
 * binary cells). Read only.
 */
class h implements Blob, Clob {

    /**
     * ISO-8859-1 maps each byte to exactly one char and back, so byte offsets and char offsets
     * line up wherever this charset is used.
     */
    private final static Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Kept as passed, without a copy; getBinaryStream wraps this same array.
     */
    private final byte[] data;
    private final String text; // null for a Blob

    h(byte[] data, g conn, boolean clob, int tdsType) throws SQLException {
        this.data = data;
        if (clob) {
            // conn.do__4 receives the bytes, the tdsType and 0. A byte[] result goes through
            // a.for__2, and any other result becomes text via String.valueOf.
            Object o = conn.do__4(data, tdsType, 0);
            text = o instanceof byte[] ? a.for__2((byte[]) o) : String.valueOf(o);
        } else {
            text = null;
        }
    }

    public long length() {
        // Counts the chars of text when one was built, otherwise the bytes, so a Clob's length can
        // differ from its byte count.
        return text != null ? text.length() : data.length;
    }

    public byte[] getBytes(long pos, int length) {
        int from = (int) pos - 1;
        // Example: two bytes, pos 2, length 5 gives from 1 and end min(2, 6) = 2, so one byte
        // comes back; the cap makes an over-long length return only what is left.
        return Arrays.copyOfRange(data, from, Math.min(data.length, from + length));
    }

    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(data);
    }

    /** Bytes are searched as ISO-8859-1 text, one char a byte. */
    public long position(byte[] pattern, long start) {
        // Because each byte becomes one char, the char index found equals the byte offset. A start
        // of 1 searches from index 0, and a miss gives -1 without the +1.
        int i = new String(data, LATIN1).indexOf(new String(pattern, LATIN1), (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        // The whole pattern is read from position 1 and then searched as bytes.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public String getSubString(long pos, int length) {
        int from = (int) pos - 1;
        // Same capping as getBytes, but on chars: text hello, pos 2, length 3 gives from 1 and end
        // 4, so ell.
        return text.substring(from, Math.min(text.length(), from + length));
    }

    public Reader getCharacterStream() {
        return new StringReader(text);
    }

    public InputStream getAsciiStream() {
        // Chars outside ISO-8859-1 cannot be encoded and are replaced by the charset's replacement
        // byte.
        return new ByteArrayInputStream(text.getBytes(LATIN1));
    }

    public long position(String searchstr, long start) {
        int i = text.indexOf(searchstr, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    /**
     * Does nothing, so data and text stay readable after free.
     */
    public void free() {
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // This method and all those below throw what TdsDriver.a returns for state IM001, so the
        // object never changes after construction.
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int setString(long pos, String str) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void truncate(long len) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }
}
