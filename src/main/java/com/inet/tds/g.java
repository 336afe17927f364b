/*
 * Owns the one socket to the server and everything that crosses it. The constructor sends the
 * LOGIN7 request; SQL batches and RPC requests go out in 4096-byte packets. The reader buffers a
 * whole reply, then walks its tokens, putting column metadata into the result's c object, cell
 * bytes into the CursorResultSet, counts into the statement and return values into the caller's
 * vector, and keeping the collation that later string parameters carry. The decoders turn cell
 * bytes back into Java objects by TDS type. The reply buffer and packet counter are shared by
 * every statement, so callers hold the connection's monitor from request to reply.
 */
package com.inet.tds;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * The connection: a socket to the server, the login, the writers of SQL batches and RPC requests,
 * the reader of replies and the decoders of the cells they carry.
 */
class g implements Connection {

    private final static Charset UTF16 = Charset.forName("UTF-16LE");
    private final static Charset CP1252 = Charset.forName("windows-1252");

    /** Days from 1900-01-01, the base of DATETIME, to 1970-01-01. */
    private final static int DAYS_1970 = 25567;

    e a0 = new e();
    // plain flags that nothing sets
    boolean f;
    boolean aa;
    boolean aI;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * Keeps its initial five bytes until an ENVCHANGE of type 7 replaces them; string and text
     * parameters send whatever it holds at that moment.
     */
    private byte[] collation = new byte[5];
    /**
     * Incremented before each packet, and only its low byte is written, so the id runs 254, 255,
     * 0.
     */
    private int packetId;
    /**
     * Set by the reply reader and read by u1, u2, text, typeInfo and value, which therefore work
     * only while a reply is being walked.
     */
    private ByteBuffer reply; // the reply being read

    g(String host, int port, Properties info) throws SQLException {
        try {
            // The LOGIN7 message goes out as packet type 0x10 and its reply is read at once. This
            // consumes LOGINACK and the collation ENVCHANGE before any statement runs, and a login
            // ERROR is thrown from here.
            socket = new Socket(host, port);
            in = new DataInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            send(0x10, login(host, info));
            a(null, null, null);
        } catch (IOException e) {
            // Socket and stream failures become SQLException with state S1000 and the exception's
            // text as message.
            throw TdsDriver.a(e);
        }
    }

    /**
     * LOGIN7: the fixed part of 86 bytes, then the strings it points at.
     */
    private static byte[] login(String host, Properties info) {
        String password = info.getProperty("password", "");
        String[] strings = { "", info.getProperty("user", ""), password, "", host, "", "TdsDriver", "",
                info.getProperty("database", "") };
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // Offsets count from the start of the message, and the fixed part is 86 bytes: nine 4-byte
        // fields, nine offset and length pairs, the 6-byte client id, and the 4-byte SSPI and
        // AtchDBFile entries.
        int offset = 86;
        // Each pair holds the string's offset and its length in characters; the offset advances
        // two bytes per character because the strings go as UTF-16LE. The empty first string and
        // then user sa both sit at 86, which leaves the next string at 90.
        for (int i = 0; i < strings.length; i++) {
            put(m, offset, 2);
            put(m, strings[i].length(), 2);
            offset += strings[i].length() * 2;
        }
        ByteArrayOutputStream login = new ByteArrayOutputStream();
        // After the loop, offset is the end of the last string and so the whole message length.
        // With user sa, host localhost and no password or database it is 86 + 4 + 18 + 18 = 126.
        put(login, offset, 4);
        put(login, 0x71000001, 4); // TDS 7.1
        put(login, 4096, 4); // packet size
        put(login, 1, 4); // client program version
        put(login, 0, 4); // client process id
        put(login, 0, 4); // connection id
        put(login, 0x03E0, 4); // option flags 1 to 3 and type flags
        put(login, 0, 4); // client time zone
        put(login, 0x409, 4); // client LCID
        login.write(m.toByteArray(), 0, m.size());
        put(login, 0, 6); // client id
        // SSPI and AtchDBFile point at the end with length 0, so both are empty.
        put(login, offset, 2); // SSPI
        put(login, 0, 2);
        put(login, offset, 2); // AtchDBFile
        put(login, 0, 2);
        // Strings follow in the order of their pairs, so their bytes land at the offsets computed
        // above.
        for (int i = 0; i < strings.length; i++) {
            byte[] b = strings[i].getBytes(UTF16);
            if (i == 2) {
                // password bytes: nibbles swapped, then XORed with 0xA5
                for (int j = 0; j < b.length; j++) {
                    // For the character a, the low byte 0x61 swaps to 0x16 and XORs to 0xB3, and
                    // the high byte 0x00 becomes 0xA5.
                    b[j] = (byte) (((b[j] & 0x0f) << 4 | (b[j] & 0xf0) >> 4) ^ 0xA5);
                }
            }
            login.write(b, 0, b.length);
        }
        return login.toByteArray();
    }

    /** Writes the lowest bytes of v, little-endian. */
    private static void put(ByteArrayOutputStream m, long v, int bytes) {
        // Each step shifts by eight bits, so put(m, 4096, 4) writes 00 10 00 00. m.write keeps
        // only the low 8 bits of each int, so a v of -1 writes FF bytes.
        for (int i = 0; i < bytes; i++) {
            m.write((int) (v >> (8 * i)));
        }
    }

    /** Sends one message in packets of at most 4096 bytes. */
    private void send(int type, byte[] data) throws IOException {
        int off = 0;
        do {
            // An 8-byte header leaves at most 4088 data bytes per packet: a 5000-byte message goes
            // as 4088 then 912, and an empty message still sends one header-only packet.
            int n = Math.min(4096 - 8, data.length - off);
            out.write(type);
            // Status 1 marks the last packet of the message; the reply reader stops on the same
            // bit.
            out.write(off + n == data.length ? 1 : 0);
            // The packet length includes the header and is written big-endian, unlike the
            // little-endian body.
            out.write((n + 8) >> 8);
            out.write(n + 8);
            // Two zero bytes of server process id, then the packet id, then a zero window byte.
            out.write(0);
            out.write(0);
            out.write(++packetId);
            out.write(0);
            out.write(data, off, n);
            off += n;
        } while (off < data.length);
        // Flushing pushes the buffered packets out before the caller starts waiting for the reply.
        out.flush();
    }

    /**
     * Sends sql as a SQL batch.
     */
    void a(byte packetType, String sql, a statement) throws SQLException {
        try {
            // The whole SQL text is the message body, in UTF-16LE.
            send(packetType, sql.getBytes(UTF16));
        } catch (IOException e) {
            throw TdsDriver.a(e);
        }
    }

    /**
     * Sends params[0..count) as one RPC request. The codes -12350 and -12352 start a procedure,
     * -12349 names the next parameter; any other code is a java.sql.Types value.
     */
    void a(byte packetType, Object[] params, int[] lengths, int[] types, boolean[] defaults, int count,
            a statement) throws SQLException {
        try {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            String name = "";
            // Each -12349 name applies only to the next value, after which name is cleared; a
            // value with no name before it is sent with name length 0.
            for (int i = 0; i < count; i++) {
                switch (types[i]) {
                case -12350:
                case -12352:
                    // A second procedure in the same request is separated from the previous one's
                    // parameters by byte 0x80.
                    if (i > 0) {
                        m.write(0x80);
                    }
                    String proc = (String) params[i];
                    // The name length is in characters: sp_cursoropen writes 13, then 26 bytes of
                    // name.
                    put(m, proc.length(), 2);
                    m.write(proc.getBytes(UTF16));
                    put(m, types[i] == -12352 ? 2 : 0, 2); // 2: no metadata
                    break;
                case -12349:
                    name = "@" + params[i];
                    break;
                default:
                    // The name length is in characters, so @x writes 2 and then four bytes.
                    m.write(name.length());
                    m.write(name.getBytes(UTF16));
                    name = "";
                    m.write(defaults[i] ? 1 : 0);
                    writeValue(m, params[i], types[i], lengths[i]);
                }
            }
            send(packetType, m.toByteArray());
        } catch (IOException e) {
            throw TdsDriver.a(e);
        }
    }

    /**
     * Writes TYPE_INFO and the value of one RPC parameter; a null value goes as NULL of the same
     * type.
     */
    private void writeValue(ByteArrayOutputStream m, Object v, int type, int length) throws IOException {
        int tdsType;
        int size = 0;
        int scale = 0;
        byte[] b = null;
        // Each case picks the TDS type byte, the declared size and the value bytes; b stays null
        // for a null value, and the header below turns that into the type's NULL length.
        switch (type) {
        case Types.BIT:
            tdsType = 0x68;
            size = 1;
            if (v != null) {
                b = new byte[] { (byte) (((Boolean) v).booleanValue() ? 1 : 0) };
            }
            break;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            // Every integer type but BIGINT goes as a 4-byte INTN, so a TINYINT of 7 sends 07 00
            // 00 00.
            tdsType = 0x26;
            size = type == Types.BIGINT ? 8 : 4;
            if (v != null) {
                b = bytes(((Number) v).longValue(), size);
            }
            break;
        case Types.REAL:
            tdsType = 0x6D;
            size = 4;
            if (v != null) {
                // REAL sends its 4-byte IEEE bits and FLOAT or DOUBLE their 8-byte bits, both
                // little-endian in a FLTN of that size.
                b = bytes(Float.floatToIntBits(((Number) v).floatValue()), 4);
            }
            break;
        case Types.FLOAT:
        case Types.DOUBLE:
            tdsType = 0x6D;
            size = 8;
            if (v != null) {
                b = bytes(Double.doubleToLongBits(((Number) v).doubleValue()), 8);
            }
            break;
        case Types.DECIMAL:
        case Types.NUMERIC:
            tdsType = 0x6A;
            size = 17;
            if (v != null) {
                // Any other Number goes through its string form, so its scale survives: 0.8 has
                // unscaled value 8 and scale 1.
                BigDecimal d = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
                scale = d.scale();
                byte[] magnitude = d.unscaledValue().abs().toByteArray();
                b = new byte[17];
                // Byte 0 is the sign, 1 for zero or positive and 0 for negative, followed by the
                // magnitude reversed to little-endian. 0.8 gives 01 08 and fifteen 00 bytes, and
                // -0.8 differs only in the first byte.
                b[0] = (byte) (d.signum() < 0 ? 0 : 1);
                for (int i = 0; i < magnitude.length && i < 16; i++) {
                    b[i + 1] = magnitude[magnitude.length - 1 - i];
                }
            }
            break;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            tdsType = 0x6F;
            size = 8;
            if (v != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime((java.util.Date) v);
                // Adding the zone and daylight offsets makes the day and time count from local
                // midnight, so the server stores wall-clock time.
                long local = cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                // floor keeps ms between 0 and 86,399,999 for instants before 1970 too.
                long days = (long) Math.floor(local / 86400000.0);
                long ms = local - days * 86400000L;
                // Days since 1900 fill the low four bytes and three-hundredths of a second the
                // high four. Local noon on 1970-01-02 gives day 25568 and 43,200,000 ms times 0.3,
                // that is 12,960,000.
                b = bytes((days + DAYS_1970) & 0xffffffffL | Math.round(ms * 0.3) << 32, 8);
            }
            break;
        case Types.BINARY:
        case Types.VARBINARY:
            tdsType = 0xA5;
            size = 8000;
            // Binary values go as they are, as BIGVARBINARY with max size 8000.
            b = (byte[]) v;
            break;
        case Types.LONGVARBINARY:
        case Types.BLOB:
            tdsType = 0x22;
            // A stream is read for exactly length bytes; a shorter stream makes readFully throw
            // EOFException, which the caller turns into SQLException.
            b = v instanceof InputStream ? read((InputStream) v, length) : (byte[]) v;
            break;
        case Types.LONGVARCHAR:
        case Types.CLOB:
            tdsType = 0x23;
            // TEXT takes its value only from an InputStream of length bytes, sent as read with no
            // charset conversion.
            b = v == null ? null : read((InputStream) v, length);
            break;
        // -12348 reads length characters from a Reader and sends them as NTEXT; the loop ends once
        // length characters are read or read returns no more.
        case -12348:
            tdsType = 0x63;
            if (v != null) {
                char[] c = new char[length];
                Reader reader = (Reader) v;
                for (int n = 0, r; n < length && (r = reader.read(c, n, length - n)) > 0; n += r) {
                }
                b = new String(c).getBytes(UTF16);
            }
            break;
        default:
            // Anything else, strings included, goes through String.valueOf as NVARCHAR; over 8000
            // bytes, that is 4001 characters or more, it switches to NTEXT.
            tdsType = 0xE7;
            size = 8000;
            if (v != null) {
                b = String.valueOf(v).getBytes(UTF16);
                if (b.length > 8000) {
                    tdsType = 0x63;
                }
            }
        }
        // The header follows the type: long types take a 4-byte max size and length, types above
        // 0xA0 take 2-byte ones, and the rest take single bytes.
        m.write(tdsType);
        if (isLong(tdsType)) {
            // Long types declare 0x7fffffff as max size and, except IMAGE, carry the collation; -1
            // as the length marks NULL.
            put(m, 0x7fffffff, 4);
            if (tdsType != 0x22) {
                m.write(collation);
            }
            put(m, b == null ? -1 : b.length, 4);
        } else if (tdsType > 0xA0) {
            put(m, size, 2);
            if (tdsType == 0xE7) {
                m.write(collation);
            }
            put(m, b == null ? 0xFFFF : b.length, 2);
        } else {
            // For DECIMAL, precision 38 and the value's scale follow, so a null DECIMAL sends
            // scale 0; a length of 0 marks NULL for every type here.
            m.write(size);
            if (tdsType == 0x6A) {
                m.write(38);
                m.write(scale);
            }
            m.write(b == null ? 0 : b.length);
        }
        if (b != null) {
            m.write(b);
        }
    }

    private static byte[] bytes(long v, int size) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        put(m, v, size);
        return m.toByteArray();
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] b = new byte[length];
        new DataInputStream(in).readFully(b);
        return b;
    }

    /**
     * Reads one whole reply. Rows go to rs, return status and return values to results, the
     * DONE count to the statement; the first ERROR is thrown once the reply is read.
     */
    void a(a statement, Vector results, CursorResultSet rs) throws SQLException {
        try {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            do {
                // Packets are read until one has the last-packet bit set. The body is the
                // big-endian packet length less the 8 header bytes, so a packet of length 4096
                // carries 4088 bytes.
                in.readFully(header);
                byte[] body = new byte[((header[2] & 0xff) << 8 | (header[3] & 0xff)) - 8];
                in.readFully(body);
                m.write(body);
            } while ((header[1] & 1) == 0);
            // Tokens are parsed only once the whole reply is in memory, in a little-endian buffer.
            reply = ByteBuffer.wrap(m.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw TdsDriver.a(e);
        }
        SQLException error = null;
        // Starting from the result's own types lets rows be decoded when the reply has no
        // COLMETADATA or marks it 0xFFFF.
        int[] types = rs == null ? null : rs.metadata.I;
        while (reply.hasRemaining()) {
            int token = u1();
            switch (token) {
            case 0x81: { // COLMETADATA
                int n = u2();
                if (n == 0xFFFF) {
                    break; // the metadata in hand stays
                }
                types = new int[n];
                String[] names = new String[n];
                int[] scales = new int[n];
                int[] lengths = new int[n];
                int[] precisions = new int[n];
                // For each column: 4 bytes of user type and flags skipped, the type byte, its
                // TYPE_INFO, then the name as a one-byte character count and UTF-16LE text.
                for (int i = 0; i < n; i++) {
                    reply.getInt(); // user type, flags
                    types[i] = u1();
                    int[] info = typeInfo(types[i], true);
                    lengths[i] = info[0];
                    precisions[i] = info[1];
                    scales[i] = info[2];
                    names[i] = text(u1());
                }
                // The new metadata replaces the old wholesale. Table names, COLINFO data and the
                // name index of an earlier result are cleared so they can't pair with new columns,
                // and columnCount counts all columns until COLINFO lowers it.
                if (rs != null) {
                    c md = rs.metadata;
                    md.long_ = names;
                    md.I = types;
                    md.B = scales;
                    md.lengths = lengths;
                    md.precisions = precisions;
                    md.columnCount = n;
                    md.new_ = null;
                    md.M = null;
                    md.m = null;
                    md.L = null;
                }
                break;
            }
            case 0xA4: { // TABNAME
                // The token's 2-byte length bounds the loop. Each name is a count of parts joined
                // with dots, so the parts dbo and fruit give dbo.fruit.
                int end = u2() + reply.position();
                Vector names = new Vector();
                while (reply.position() < end) {
                    String name = "";
                    for (int parts = u1(), p = 0; p < parts; p++) {
                        name += (p > 0 ? "." : "") + text(u2());
                    }
                    names.addElement(name);
                }
                if (rs != null) {
                    rs.metadata.M = (String[]) names.toArray(new String[names.size()]);
                }
                break;
            }
            case 0xA5: { // COLINFO
                int end = u2() + reply.position();
                // Sized by the current column count; COLINFO numbers columns and tables from 1, so
                // column 1 in table 1 stores index 0 at position 0.
                int[] tables = new int[types.length];
                String[] baseNames = new String[types.length];
                int visible = types.length;
                while (reply.position() < end) {
                    int column = u1() - 1;
                    tables[column] = u1() - 1;
                    int status = u1();
                    // Bit 0x10 marks a hidden column, which only lowers the visible count; bit
                    // 0x20 means a base column name follows.
                    if ((status & 0x10) != 0) {
                        visible--;
                    }
                    if ((status & 0x20) != 0) {
                        baseNames[column] = text(u1());
                    }
                }
                if (rs != null) {
                    rs.metadata.m = tables;
                    rs.metadata.new_ = baseNames;
                    rs.metadata.columnCount = visible;
                }
                break;
            }
            case 0xD1: // ROW
                // Cells are read in column order with their types, hidden columns included, and
                // handed to the result one at a time. With no result the bytes are still read, so
                // parsing stays in step.
                for (int i = 0; i < types.length; i++) {
                    byte[] cell = value(types[i]);
                    if (rs != null) {
                        rs.addRow(cell);
                    }
                }
                break;
            case 0x79: // RETURNSTATUS
                byte[] status = new byte[4];
                reply.get(status);
                // RETURNSTATUS bytes and RETURNVALUE values land in results in arrival order,
                // which is the order executeQuery relies on when it takes index 1.
                if (results != null) {
                    results.addElement(status);
                }
                break;
            case 0xAC: { // RETURNVALUE
                // Ordinal, name, status and TYPE_INFO are read only to reach the value; typeInfo
                // with false skips the table name that long types carry only in COLMETADATA.
                u2(); // ordinal
                text(u1());
                u1(); // status
                reply.getInt(); // user type, flags
                int type = u1();
                typeInfo(type, false);
                byte[] value = value(type);
                if (results != null) {
                    results.addElement(value);
                }
                break;
            }
            case 0xFD: // DONE
            case 0xFE: // DONEPROC
            case 0xFF: { // DONEINPROC
                int doneStatus = u2();
                u2();
                int count = reply.getInt();
                // Bit 0x10 says the count is valid. Each such DONE overwrites updateCount, so the
                // last one wins, for example 4 for the four-row INSERT.
                if ((doneStatus & 0x10) != 0 && statement != null) {
                    statement.updateCount = count;
                }
                break;
            }
            case 0xAA: // ERROR
            case 0xAB: { // INFO
                u2();
                int number = reply.getInt();
                u1(); // state
                u1(); // class
                String message = text(u2());
                text(u1()); // server
                text(u1()); // procedure
                u2(); // line
                if (token == 0xAA) {
                    // Only the first ERROR is kept and parsing goes on, so later tokens such as
                    // ENVCHANGE and DONE still take effect before it is thrown.
                    if (error == null) {
                        error = new SQLException(message, "S1000", number);
                    }
                } else if (rs != null) {
                    // INFO becomes a warning with state 01000 chained on the result; with no
                    // result it is dropped.
                    SQLWarning warning = new SQLWarning(message, "01000", number);
                    if (rs.warnings == null) {
                        rs.warnings = warning;
                    } else {
                        rs.warnings.setNextWarning(warning);
                    }
                }
                break;
            }
            case 0xE3: { // ENVCHANGE
                int end = u2() + reply.position();
                // Only type 7 is read, as a length byte and that many collation bytes; the jump to
                // end skips the rest of any ENVCHANGE.
                if (u1() == 7) {
                    collation = new byte[u1()];
                    reply.get(collation);
                }
                reply.position(end);
                break;
            }
            case 0xAD: // LOGINACK
            case 0xA9: // ORDER
                // LOGINACK and ORDER are skipped by their 2-byte length.
                reply.position(u2() + reply.position());
                break;
            default:
                // Any other token stops parsing at once, since its length is unknown and nothing
                // after it could be located.
                throw TdsDriver.a("Unknown token " + token, "S1000");
            }
        }
        if (error != null) {
            throw error;
        }
    }

    private int u1() {
        // Masked to 0..255 because ByteBuffer.get returns a signed byte.
        return reply.get() & 0xff;
    }

    private int u2() {
        // Masked to 0..65535 so that 0xFFFF compares equal to the NULL and no-metadata markers.
        return reply.getShort() & 0xffff;
    }

    private String text(int chars) {
        // chars counts UTF-16 code units, two bytes each.
        byte[] b = new byte[chars * 2];
        reply.get(b);
        return new String(b, UTF16);
    }

    /** The length of a type with no length in TYPE_INFO, -1 for the others. */
    private static int fixedLength(int type) {
        // These types have no length in TYPE_INFO or in the row: 1 byte for INT1 and BIT, 2 for
        // INT2, 4 for INT4, SMALLDATETIME, REAL and SMALLMONEY, 8 for MONEY, DATETIME, FLOAT and
        // INT8.
        switch (type) {
        case 0x30:
        case 0x32:
            return 1;
        case 0x34:
            return 2;
        case 0x38:
        case 0x3A:
        case 0x3B:
        case 0x7A:
            return 4;
        case 0x3C:
        case 0x3D:
        case 0x3E:
        case 0x7F:
            return 8;
        }
        return -1;
    }

    private static boolean isLong(int type) {
        // IMAGE, TEXT and NTEXT: the types with a 4-byte length and a text pointer in each row.
        return type == 0x22 || type == 0x23 || type == 0x63;
    }

    /**
     * Reads the TYPE_INFO after a type byte: {max length, precision or max length, scale}. In
     * COLMETADATA a LONG-length type is followed by its table name.
     */
    private int[] typeInfo(int type, boolean column) {
        int[] info = new int[3];
        info[0] = fixedLength(type);
        if (info[0] >= 0) {
            // no bytes
        } else if (isLong(type)) {
            // Long types: a 4-byte max length, then 5 collation bytes for TEXT and NTEXT but not
            // IMAGE.
            info[0] = reply.getInt();
            if (type != 0x22) {
                reply.position(reply.position() + 5);
            }
            if (column) {
                text(u2());
            }
        } else if (type >= 0xA5) {
            // Types from 0xA5 up have a 2-byte max length; all but BIGVARBINARY and BIGBINARY have
            // 5 collation bytes after it.
            info[0] = u2();
            if (type != 0xA5 && type != 0xAD) {
                reply.position(reply.position() + 5);
            }
        } else {
            // The rest have a 1-byte max length; DECIMAL and NUMERIC add precision and scale and
            // return early, so the length doesn't overwrite their precision.
            info[0] = u1();
            if (type == 0x6A || type == 0x6C) {
                info[1] = u1();
                info[2] = u1();
                return info;
            }
        }
        // For every other type the precision slot repeats the max length and the scale stays 0.
        info[1] = info[0];
        return info;
    }

    /** Reads one value of the given type, null for NULL. */
    private byte[] value(int type) {
        int length = fixedLength(type);
        if (length >= 0) {
            // fixed
        } else if (isLong(type)) {
            // A long value starts with a text-pointer length, where 0 means NULL; otherwise the
            // pointer and an 8-byte timestamp are skipped before the 4-byte data length.
            int pointer = u1();
            if (pointer == 0) {
                return null;
            }
            reply.position(reply.position() + pointer + 8);
            length = reply.getInt();
        } else if (type >= 0xA5) {
            // 0xFFFF as a 2-byte length means NULL; 0 gives an empty value.
            length = u2();
            if (length == 0xFFFF) {
                return null;
            }
        } else {
            // For 1-byte lengths, 0 means NULL.
            length = u1();
            if (length == 0) {
                return null;
            }
        }
        byte[] b = new byte[length];
        reply.get(b);
        return b;
    }

    /** Little-endian, signed: the sign comes from the top byte. 1 to 8 bytes. */
    static long a(byte[] b) {
        // Shifting the unsigned value to the top and back copies the top byte's sign bit down: FF
        // FF is 65535 unsigned and becomes -1 with shift 48, while 8 bytes need no shift.
        int shift = 64 - 8 * b.length;
        return if__6(b, 0, b.length) << shift >> shift;
    }

    /** Little-endian, unsigned. */
    static long if__6(byte[] b, int off, int len) {
        long v = 0;
        // Walks from the last byte to the first, so 01 02 gives 0x0201, 513.
        for (int i = off + len - 1; i >= off; i--) {
            v = v << 8 | (b[i] & 0xff);
        }
        return v;
    }

    /** Money: 4 bytes are one int; 8 bytes are the high int, then the low int unsigned. */
    static long int_(byte[] b, int off, int len) {
        if (len == 4) {
            // The cast to int supplies the sign, so a SMALLMONEY of FF FF FF FF is -1.
            return (int) if__6(b, off, 4);
        }
        // The high int is sign-extended and shifted up, and the low int is ORed in unsigned: high
        // 0 and low 5000 give 5000, which reads as 0.5000 at scale 4.
        return (long) (int) if__6(b, off, 4) << 32 | if__6(b, off + 4, 4);
    }

    /**
     * Converts a cell to the Java object of its TDS type; bytes for binary and unknown types.
     */
    Object do__4(byte[] data, int tdsType, int scale) throws SQLException {
        if (data == null) {
            return null;
        }
        switch (tdsType) {
        case 0x30: // INT1
        case 0x34: // INT2
        case 0x38: // INT4
        case 0x26: // INTN
        case 0x7F: // INT8
            // The length decides the class: 8 bytes give a Long, 1 byte an unsigned Integer from 0
            // to 255, and 2 or 4 bytes a signed Integer.
            if (data.length == 8) {
                return new Long(a(data));
            }
            return new Integer(data.length == 1 ? data[0] & 0xff : (int) a(data));
        case 0x32: // BIT
        case 0x68: // BITN
            return Boolean.valueOf(data[0] != 0);
        case 0x3B: // REAL
        case 0x3E: // FLOAT
        case 0x6D: // FLTN
            // 4 bytes are float bits and 8 bytes double bits, both little-endian.
            if (data.length == 4) {
                return new Float(Float.intBitsToFloat((int) a(data)));
            }
            return new Double(Double.longBitsToDouble(a(data)));
        case 0x3C: // MONEY
        case 0x7A: // SMALLMONEY
        case 0x6E: // MONEYN
            // Money is an integer count of ten-thousandths, so 7500 becomes 0.7500.
            return BigDecimal.valueOf(int_(data, 0, data.length), 4);
        case 0x6A: // DECIMAL
        case 0x6C: { // NUMERIC
            // Byte 0 is the sign and the rest the little-endian magnitude, reversed here into
            // BigInteger's big-endian order. 01 08 00 ... at scale 1 gives 0.8, and sign byte 0
            // gives -0.8; the scale comes from the caller, not from the cell.
            byte[] magnitude = new byte[data.length - 1];
            for (int i = 1; i < data.length; i++) {
                magnitude[data.length - 1 - i] = data[i];
            }
            BigInteger v = new BigInteger(1, magnitude);
            return new BigDecimal(data[0] == 0 ? v.negate() : v, scale);
        }
        case 0x3D: // DATETIME
        case 0x3A: // SMALLDATETIME
        case 0x6F: // DATETIMN
            // Datetimes from here always come back as a Timestamp in the default time zone.
            return a(data, tdsType, null, 1);
        case 0x2F: // CHAR
        case 0x27: // VARCHAR
        case 0xAF: // BIGCHAR
        case 0xA7: // BIGVARCHAR
        case 0x23: // TEXT
            // Single-byte character types decode as windows-1252 whatever the column's collation;
            // the N types decode as UTF-16LE.
            return new String(data, CP1252);
        case 0xEF: // NCHAR
        case 0xE7: // NVARCHAR
        case 0x63: // NTEXT
            return new String(data, UTF16);
        default:
            // Binary and unknown types return the cell bytes themselves.
            return data;
        }
    }

    /**
     * Reads a datetime cell in cal's time zone, the default zone when cal is null. kind 1 gives a
     * Timestamp, 2 a Date (time cut), 3 a Time (on 1970-01-01).
     */
    Object a(byte[] data, int tdsType, Calendar cal, int kind) throws SQLException {
        if (data == null) {
            return null;
        }
        // Only the three datetime type bytes are accepted; any other cell type throws S1000.
        if (tdsType != 0x3D && tdsType != 0x3A && tdsType != 0x6F) {
            throw TdsDriver.a("Can't convert TDS type " + tdsType + " to a date or time.", "S1000");
        }
        int days;
        int ms;
        if (data.length == 4) { // SMALLDATETIME: days and minutes
            // SMALLDATETIME holds a 2-byte day count and 2-byte minutes, so minute 720 is noon,
            // 43,200,000 ms.
            days = (int) if__6(data, 0, 2);
            ms = (int) if__6(data, 2, 2) * 60000;
        } else { // days and three-hundredths of a second
            days = (int) if__6(data, 0, 4);
            // DATETIME ticks are 1/300 s: 12,960,000 ticks times 10/3 is 43,200,000 ms, noon, and
            // rounding turns 1 tick into 3 ms.
            ms = (int) Math.round(if__6(data, 4, 4) * 10 / 3.0);
        }
        // Cloned so the caller's Calendar keeps its state; clear drops the clone's current time
        // before the fields are set.
        Calendar c = (Calendar) (cal == null ? Calendar.getInstance() : cal).clone();
        c.clear();
        // The day of month runs past January and relies on a lenient calendar to roll it over:
        // 1900-01-(1 + 25568) becomes 1970-01-02. Kind 3 uses DAYS_1970 instead of the day count,
        // landing on 1970-01-01.
        c.set(1900, 0, 1 + (kind == 3 ? DAYS_1970 : days), 0, 0, 0);
        // The time of day goes in as milliseconds, which the calendar rolls into hours and
        // minutes; kind 2 sets 0 to cut it.
        c.set(Calendar.MILLISECOND, kind == 2 ? 0 : ms);
        long millis = c.getTimeInMillis();
        if (kind == 2) {
            return new java.sql.Date(millis);
        } else if (kind == 3) {
            return new java.sql.Time(millis);
        }
        return new Timestamp(millis);
    }

    public Statement createStatement() throws SQLException {
        // Plain statements are forward-only and read-only, so their queries take the buffered
        // batch path in a.executeQuery.
        return new a(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new a(this, resultSetType, resultSetConcurrency);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        // The holdability argument is accepted and ignored.
        return new a(this, resultSetType, resultSetConcurrency);
    }

    public void close() throws SQLException {
        try {
            // Closing the socket is all close does; statements made from this connection then fail
            // on their next request with an S1000 SQLException.
            socket.close();
        } catch (IOException e) {
            throw TdsDriver.a(e);
        }
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public boolean getAutoCommit() {
        // Always true, since no transaction commands are ever sent; commit, rollback and
        // setAutoCommit throw IM001.
        return true;
    }

    public void abort(Executor executor) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void clearWarnings() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void commit() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Array createArrayOf(String name, Object[] elements) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Blob createBlob() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Clob createClob() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public NClob createNClob() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public SQLXML createSQLXML() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Struct createStruct(String name, Object[] elements) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public String getCatalog() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Properties getClientInfo() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public String getClientInfo(String name) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getHoldability() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getNetworkTimeout() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public String getSchema() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public int getTransactionIsolation() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public SQLWarning getWarnings() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isReadOnly() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isValid(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public String nativeSQL(String sql) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public CallableStatement prepareCall(String sql, int value1, int value2) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public CallableStatement prepareCall(String sql, int value1, int value2, int value3) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public PreparedStatement prepareStatement(String sql, int value1) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public PreparedStatement prepareStatement(String sql, int value1, int value2) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public PreparedStatement prepareStatement(String sql, int value1, int value2, int value3) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void rollback() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setAutoCommit(boolean flag) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setCatalog(String name) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // The signature allows only SQLClientInfoException, so one is built directly with the same
        // message and state as the other unsupported methods.
        throw new SQLClientInfoException("Function not supported", "IM001", 0, null);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        throw new SQLClientInfoException("Function not supported", "IM001", 0, null);
    }

    public void setHoldability(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setNetworkTimeout(Executor executor, int value1) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setReadOnly(boolean flag) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Savepoint setSavepoint() throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setSchema(String name) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setTransactionIsolation(int value) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }
}
