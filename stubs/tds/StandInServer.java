/*
 * A stand-in for Microsoft SQL Server, for the tests and the example. It is not SQL Server: it
 * speaks only the TDS 7.1 subset that the driver uses (login, SQL batches, sp_cursoropen,
 * sp_cursorfetch, sp_cursor and sp_cursorclose) on localhost, and hands all SQL to an in-memory H2
 * database that lives as long as the server, each client on its own H2 connection.
 */
package tds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    private static final Charset UTF16 = StandardCharsets.UTF_16LE;
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
    private static final LocalDate DAY_ZERO = LocalDate.of(1900, 1, 1);

    /** Serves on localhost at the port given (0 or none picks a free one) until stopped. */
    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in SQL Server listening on localhost:" + port);
        Thread.currentThread().join();
    }

    /** Starts serving in background threads and returns the port. */
    public static int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        String url = "jdbc:h2:mem:standin" + server.getLocalPort() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        daemon(() -> {
            try {
                while (true) {
                    daemon(new Client(server.accept(), url));
                }
            } catch (IOException e) {
                // the server socket is closed
            }
        });
        return server.getLocalPort();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** A column as it goes on the wire. */
    static final class Col {
        String name, table = "", schema;
        int type, size, precision, scale, status, tableIndex;
    }

    /** A server cursor: a keyset of rows, the last cell of each its ROWSTAT (1, 2 deleted). */
    static final class Cursor {
        Col[] cols;
        final List<Object[]> rows = new ArrayList<>();
        final List<String> tables = new ArrayList<>(), schemas = new ArrayList<>();
        boolean readOnly, dynamic;
        int first, count; // the current block; first 0: before row 1, rows + 1: after the last
    }

    static final class Client implements Runnable {
        private final Socket socket;
        private final String url;
        private final Map<Integer, Cursor> cursors = new HashMap<>();
        private int nextHandle = 1;
        private Connection db;
        private ByteBuffer r; // the request
        private ByteArrayOutputStream o; // the reply

        Client(Socket socket, String url) {
            this.socket = socket;
            this.url = url;
        }

        public void run() {
            try (Socket s = socket; Connection c = DriverManager.getConnection(url)) {
                db = c;
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                while (true) {
                    int type = read(in);
                    o = new ByteArrayOutputStream();
                    // Only login, SQL batch and RPC packets are handled. Any other packet type,
                    // such as an attention, gets an empty reply packet, whereas SQL Server answers
                    // an attention with a DONE token carrying the attention flag.
                    try {
                        if (type == 0x10) {
                            login();
                        } else if (type == 0x01) {
                            batch(new String(r.array(), UTF16));
                        } else if (type == 0x03) {
                            rpc();
                        }
                    } catch (SQLException e) {
                        // Tokens already written for this request are dropped, so the client gets
                        // only the error and a DONE with the error flag. SQL Server also sends the
                        // results it produced before the error.
                        o = new ByteArrayOutputStream();
                        error(e.getMessage(), e.getErrorCode());
                        done(0xFD, 0x02, 0);
                    }
                    send(out);
                }
            } catch (IOException | SQLException e) {
                // the client has gone
            }
        }

        /** Reads one message into r and returns its packet type. */
        private int read(DataInputStream in) throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            byte[] h = new byte[8];
            do {
                in.readFully(h);
                byte[] body = new byte[((h[2] & 0xff) << 8 | (h[3] & 0xff)) - 8];
                in.readFully(body);
                m.writeBytes(body);
            } while ((h[1] & 1) == 0);
            r = ByteBuffer.wrap(m.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            return h[0];
        }

        private void send(OutputStream out) throws IOException {
            byte[] d = o.toByteArray();
            int off = 0;
            do {
                int n = Math.min(4096 - 8, d.length - off);
                out.write(new byte[] { 4, (byte) (off + n == d.length ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0 });
                out.write(d, off, n);
                off += n;
            } while (off < d.length);
            out.flush();
        }

        private void w(long v, int bytes) {
            for (int i = 0; i < bytes; i++) {
                o.write((int) (v >> 8 * i));
            }
        }

        private void usText(String s) {
            w(s.length(), 2);
            o.writeBytes(s.getBytes(UTF16));
        }

        private void bText(String s) {
            o.write(s.length());
            o.writeBytes(s.getBytes(UTF16));
        }

        /** Writes a token whose USHORT length precedes what body writes. */
        private void withLength(int token, Runnable body) {
            ByteArrayOutputStream outer = o;
            o = new ByteArrayOutputStream();
            body.run();
            byte[] b = o.toByteArray();
            o = outer;
            o.write(token);
            w(b.length, 2);
            o.writeBytes(b);
        }

        private void done(int token, int status, int count) {
            o.write(token);
            w(status, 2);
            w(0, 2);
            w(count, 4);
        }

        private void error(String message, int number) {
            withLength(0xAA, () -> {
                w(number, 4);
                o.write(1);
                o.write(16);
                usText(String.valueOf(message));
                bText("");
                bText("");
                w(0, 2);
            });
        }

        private void returnStatus() {
            o.write(0x79);
            w(0, 4);
        }

        private void returnValue(int value) {
            o.write(0xAC);
            w(0, 2);
            bText("");
            o.write(1);
            w(0, 4);
            o.writeBytes(new byte[] { 0x26, 4, 4 });
            w(value, 4);
        }

        /**
         * Any user name and password are accepted because the login packet is never read; SQL
         * Server checks them and refuses a wrong login.
         */
        private void login() {
            withLength(0xAD, () -> {
                o.write(1);
                w(0x71000001, 4);
                bText("stand-in");
                w(0, 4);
            });
            withLength(0xE3, () -> {
                o.write(7);
                o.write(COLLATION.length);
                o.writeBytes(COLLATION);
                o.write(0);
            });
            done(0xFD, 0, 0);
        }

        private void batch(String sql) throws SQLException {
            // A transaction command is recognized only when the whole batch is exactly one of
            // these three commands, ignoring case and surrounding blanks. SQL Server accepts them
            // anywhere in T-SQL, with or without TRAN or a name.
            String command = sql.trim().toUpperCase();
            if (command.equals("BEGIN TRAN")) {
                db.setAutoCommit(false);
            } else if (command.equals("COMMIT TRAN")) {
                db.setAutoCommit(true);
            } else if (command.equals("ROLLBACK TRAN")) {
                db.rollback();
                db.setAutoCommit(true);
            } else {
                try (Statement st = db.createStatement()) {
                    // Only the first result of the batch is sent, whereas SQL Server sends a
                    // result set or count for every statement in it.
                    if (st.execute(sql)) {
                        ResultSet rs = st.getResultSet();
                        Col[] cols = columns(rs.getMetaData());
                        colMetadata(cols);
                        int n = 0;
                        for (; rs.next(); n++) {
                            o.write(0xD1);
                            for (int i = 0; i < cols.length; i++) {
                                cell(cols[i], value(rs, i + 1, cols[i]));
                            }
                        }
                        done(0xFD, 0x10, n);
                    } else {
                        done(0xFD, 0x10, st.getUpdateCount());
                    }
                    return;
                }
            }
            done(0xFD, 0, 0);
        }

        /** Maps H2's column types to TDS types. */
        private Col[] columns(ResultSetMetaData md) throws SQLException {
            Col[] cols = new Col[md.getColumnCount()];
            for (int i = 1; i <= cols.length; i++) {
                Col c = cols[i - 1] = new Col();
                c.name = md.getColumnLabel(i);
                c.table = md.getTableName(i);
                c.schema = md.getSchemaName(i);
                int p = md.getPrecision(i);
                c.precision = Math.min(p, 38);
                c.scale = md.getScale(i);
                c.type = 0x26;
                switch (md.getColumnType(i)) {
                case Types.TINYINT:
                    c.size = 1;
                    break;
                case Types.SMALLINT:
                    c.size = 2;
                    break;
                case Types.INTEGER:
                    c.size = 4;
                    break;
                case Types.BIGINT:
                    c.size = 8;
                    break;
                case Types.BOOLEAN:
                case Types.BIT:
                    c.type = 0x68;
                    c.size = 1;
                    break;
                case Types.REAL:
                    c.type = 0x6D;
                    c.size = 4;
                    break;
                case Types.FLOAT:
                case Types.DOUBLE:
                    c.type = 0x6D;
                    c.size = 8;
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    if (c.scale == 4 && (p == 19 || p == 10)) { // MONEY and SMALLMONEY
                        c.type = 0x6E;
                        c.size = p == 19 ? 8 : 4;
                    } else {
                        c.type = md.getColumnType(i) == Types.DECIMAL ? 0x6A : 0x6C;
                        c.size = p < 10 ? 5 : p < 20 ? 9 : p < 29 ? 13 : 17;
                    }
                    break;
                case Types.TIMESTAMP:
                case Types.DATE:
                case Types.TIME:
                    c.type = 0x6F;
                    c.size = 8;
                    break;
                case Types.CHAR:
                    c.type = 0xAF;
                    c.size = p;
                    break;
                case Types.BINARY:
                    c.type = 0xAD;
                    c.size = p;
                    break;
                case Types.VARBINARY:
                    c.type = p <= 8000 ? 0xA5 : 0x22;
                    c.size = p;
                    break;
                case Types.BLOB:
                    c.type = 0x22;
                    break;
                case Types.VARCHAR:
                    c.type = p <= 4000 ? 0xE7 : 0x63;
                    c.size = p * 2;
                    break;
                case Types.CLOB:
                    c.type = 0x63;
                    break;
                default:
                    c.type = 0xE7;
                    c.size = 8000;
                }
            }
            return cols;
        }

        private static Object value(ResultSet rs, int i, Col c) throws SQLException {
            switch (c.type) {
            case 0xAF:
            case 0xE7:
            case 0x63:
                return rs.getString(i);
            case 0xAD:
            case 0xA5:
            case 0x22:
                return rs.getBytes(i);
            case 0x6F:
                return rs.getObject(i, LocalDateTime.class);
            default:
                return rs.getObject(i);
            }
        }

        private void typeInfo(Col c) {
            o.write(c.type);
            switch (c.type) {
            case 0x38: // INT4, the ROWSTAT column
                return;
            case 0x63:
            case 0x22:
                w(0x7fffffff, 4);
                if (c.type == 0x63) {
                    o.writeBytes(COLLATION);
                }
                usText(c.table);
                return;
            case 0xAF:
            case 0xE7:
            case 0xAD:
            case 0xA5:
                w(c.size, 2);
                if (c.type == 0xAF || c.type == 0xE7) {
                    o.writeBytes(COLLATION);
                }
                return;
            default:
                o.write(c.size);
                if (c.type == 0x6A || c.type == 0x6C) {
                    o.write(c.precision);
                    o.write(c.scale);
                }
            }
        }

        private void colMetadata(Col[] cols) {
            o.write(0x81);
            w(cols.length, 2);
            for (Col c : cols) {
                w(0, 2);
                w(c.status == 0x10 ? 0 : 0x09, 2); // nullable, updatable
                typeInfo(c);
                bText(c.name);
            }
        }

        private static BigDecimal decimal(Object v) {
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        /** Writes one ROW value. */
        private void cell(Col c, Object v) {
            byte[] b;
            switch (c.type) {
            case 0x38:
                w(((Number) v).intValue(), 4);
                return;
            case 0x63:
            case 0x22:
                if (v == null) {
                    o.write(0);
                    return;
                }
                b = c.type == 0x63 ? String.valueOf(v).getBytes(UTF16) : (byte[]) v;
                o.write(16);
                o.writeBytes(new byte[16 + 8]); // text pointer, timestamp
                w(b.length, 4);
                o.writeBytes(b);
                return;
            case 0xAF:
            case 0xE7:
            case 0xAD:
            case 0xA5:
                if (v == null) {
                    w(0xFFFF, 2);
                    return;
                }
                b = c.type == 0xAF ? String.valueOf(v).getBytes(CP1252)
                        : c.type == 0xE7 ? String.valueOf(v).getBytes(UTF16) : (byte[]) v;
                w(b.length, 2);
                o.writeBytes(b);
                return;
            }
            if (v == null) {
                o.write(0);
                return;
            }
            long bits;
            switch (c.type) {
            case 0x26:
                bits = ((Number) v).longValue();
                break;
            case 0x68:
                bits = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue() != 0 ? 1 : 0;
                break;
            case 0x6D:
                bits = c.size == 4 ? Float.floatToIntBits(((Number) v).floatValue())
                        : Double.doubleToLongBits(((Number) v).doubleValue());
                break;
            case 0x6E: // money: 8 bytes go high int first
                bits = decimal(v).setScale(4, RoundingMode.HALF_UP).unscaledValue().longValue();
                bits = c.size == 4 ? bits : bits >>> 32 | bits << 32;
                break;
            case 0x6F: { // days since 1900-01-01, three-hundredths of a second since midnight
                LocalDateTime t = (LocalDateTime) v;
                long ticks = Math.round(t.toLocalTime().toNanoOfDay() / 1e6 * 0.3);
                bits = ChronoUnit.DAYS.between(DAY_ZERO, t.toLocalDate()) & 0xffffffffL | ticks << 32;
                break;
            }
            default: { // DECIMALN, NUMERICN: sign (1 positive), then the magnitude
                BigDecimal d = decimal(v).setScale(c.scale, RoundingMode.HALF_UP);
                o.write(c.size);
                o.write(d.signum() < 0 ? 0 : 1);
                byte[] m = d.unscaledValue().abs().toByteArray();
                for (int i = 0; i < c.size - 1; i++) {
                    o.write(i < m.length ? m[m.length - 1 - i] : 0);
                }
                return;
            }
            }
            o.write(c.size);
            w(bits, c.size);
        }

        private int u1() {
            return r.get() & 0xff;
        }

        private int u2() {
            return r.getShort() & 0xffff;
        }

        private byte[] bytes(int n) {
            byte[] b = new byte[n];
            r.get(b);
            return b;
        }

        private String text(int chars) {
            return new String(bytes(chars * 2), UTF16);
        }

        /** Reads one RPC parameter's TYPE_INFO and value. */
        private Object param() {
            int type = u1();
            if (type == 0x22 || type == 0x23 || type == 0x63) { // IMAGE, TEXT, NTEXT
                r.getInt();
                if (type != 0x22) {
                    bytes(5);
                }
                int length = r.getInt();
                if (length == -1) {
                    return null;
                }
                byte[] b = bytes(length);
                return type == 0x22 ? b : new String(b, type == 0x63 ? UTF16 : CP1252);
            }
            if (type >= 0xA5) { // USHORT-length types
                u2();
                if (type != 0xA5 && type != 0xAD) {
                    bytes(5);
                }
                int length = u2();
                if (length == 0xFFFF) {
                    return null;
                }
                byte[] b = bytes(length);
                return type == 0xA5 || type == 0xAD ? b : new String(b, type == 0xE7 || type == 0xEF ? UTF16 : CP1252);
            }
            u1();
            int scale = 0;
            if (type == 0x6A || type == 0x6C) {
                u1();
                scale = u1();
            }
            int length = u1();
            if (length == 0) {
                return null;
            }
            byte[] b = bytes(length);
            long v = 0;
            for (int i = Math.min(length, 8) - 1; i >= 0; i--) {
                v = v << 8 | (b[i] & 0xff);
            }
            switch (type) {
            case 0x26:
                return v << (64 - 8 * length) >> (64 - 8 * length);
            case 0x68:
                return v != 0;
            case 0x6D:
                return length == 4 ? (Object) Float.intBitsToFloat((int) v) : (Object) Double.longBitsToDouble(v);
            case 0x6F:
                return DAY_ZERO.plusDays((int) v).atStartOfDay().plusNanos(Math.round((v >>> 32) / 0.3) * 1000000);
            default: { // DECIMALN, NUMERICN
                byte[] m = new byte[length - 1];
                for (int i = 1; i < length; i++) {
                    m[length - 1 - i] = b[i];
                }
                BigInteger magnitude = new BigInteger(1, m);
                return new BigDecimal(b[0] == 0 ? magnitude.negate() : magnitude, scale);
            }
            }
        }

        private void rpc() throws SQLException {
            while (r.hasRemaining()) {
                String proc = text(u2());
                int flags = u2();
                List<String> names = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                while (r.hasRemaining() && (r.get(r.position()) & 0xff) != 0x80) {
                    names.add(text(u1()));
                    u1(); // status
                    values.add(param());
                }
                if (r.hasRemaining()) {
                    r.get(); // 0x80 before the next procedure
                }
                switch (proc) {
                case "sp_cursoropen":
                    open(values);
                    break;
                case "sp_cursorfetch":
                    fetch(values, (flags & 0x02) != 0);
                    break;
                case "sp_cursor":
                    change(values, names);
                    break;
                case "sp_cursorclose":
                    cursors.remove(number(values.get(0)));
                    returnStatus();
                    done(0xFE, 0, 0);
                    break;
                default:
                    throw new SQLException("Could not find stored procedure '" + proc + "'.", "42000", 2812);
                }
            }
        }

        private static int number(Object v) {
            return ((Number) v).intValue();
        }

        private Cursor cursor(Object handle) throws SQLException {
            Cursor cur = cursors.get(number(handle));
            if (cur == null) {
                throw new SQLException("The cursor identifier value provided (" + handle + ") is not valid.", "42000", 16955);
            }
            return cur;
        }

        /** sp_cursoropen(cursor OUT, stmt, scrollopt, ccopt, rowcount OUT) */
        private void open(List<Object> p) throws SQLException {
            Cursor cur = new Cursor();
            Col[] cols;
            // All rows are read once, when the cursor opens, so even a dynamic cursor never shows
            // rows that other connections change later, unlike a SQL Server dynamic cursor.
            try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery((String) p.get(1))) {
                cols = columns(rs.getMetaData());
                while (rs.next()) {
                    Object[] row = new Object[cols.length + 1];
                    for (int i = 0; i < cols.length; i++) {
                        row[i] = value(rs, i + 1, cols[i]);
                    }
                    row[cols.length] = 1;
                    cur.rows.add(row);
                }
            }
            cur.dynamic = number(p.get(2)) == 0x0002;
            cur.readOnly = number(p.get(3)) == 0x0001;
            for (Col c : cols) {
                if (c.table == null || c.table.isEmpty()) {
                    c.status = 0x04; // expression
                    continue;
                }
                int t = cur.tables.indexOf(c.table);
                if (t < 0 || !cur.schemas.get(t).equals(c.schema)) {
                    cur.tables.add(c.table);
                    cur.schemas.add(c.schema);
                    t = cur.tables.size() - 1;
                }
                c.tableIndex = t + 1;
            }
            for (int t = 0; t < cur.tables.size(); t++) {
                try (ResultSet k = db.getMetaData().getPrimaryKeys(null, cur.schemas.get(t), cur.tables.get(t))) {
                    while (k.next()) {
                        for (Col c : cols) {
                            if (c.tableIndex == t + 1 && c.name.equals(k.getString("COLUMN_NAME"))) {
                                c.status |= 0x08;
                            }
                        }
                    }
                }
            }
            Col rowStat = new Col();
            rowStat.name = "ROWSTAT";
            rowStat.type = 0x38;
            rowStat.size = 4;
            rowStat.status = 0x10; // hidden
            cur.cols = Arrays.copyOf(cols, cols.length + 1);
            cur.cols[cols.length] = rowStat;
            int handle = nextHandle++;
            cursors.put(handle, cur);

            colMetadata(cur.cols);
            withLength(0xA4, () -> {
                for (String table : cur.tables) {
                    o.write(1);
                    usText(table);
                }
            });
            withLength(0xA5, () -> {
                for (int i = 0; i < cur.cols.length; i++) {
                    Col c = cur.cols[i];
                    o.write(i + 1);
                    o.write(c.tableIndex);
                    o.write(c.status);
                }
            });
            returnStatus();
            returnValue(handle);
            returnValue(cur.dynamic ? -1 : cur.rows.size());
            done(0xFE, 0, 0);
        }

        /** sp_cursorfetch(cursor, fetchtype, rownum, nrows) */
        private void fetch(List<Object> p, boolean noMetadata) throws SQLException {
            Cursor cur = cursor(p.get(0));
            int type = number(p.get(1));
            int n = cur.rows.size();
            if (type == 0x100) { // INFO
                returnStatus();
                returnValue(cur.count == 0 ? 0 : cur.first);
                returnValue(cur.dynamic ? -1 : n);
                done(0xFE, 0, 0);
                return;
            }
            int rownum = number(p.get(2));
            int nrows = number(p.get(3)) == 0 ? n : number(p.get(3));
            int from;
            switch (type) {
            case 0x01: // FIRST
                from = 1;
                break;
            case 0x02: // NEXT
                from = cur.first == 0 ? 1 : cur.first + cur.count;
                break;
            case 0x04: // PREV
                from = cur.first - nrows;
                break;
            case 0x08: // LAST
                from = n - nrows + 1;
                break;
            case 0x10: // ABSOLUTE
                from = rownum < 0 ? n + 1 + rownum : rownum;
                break;
            case 0x20: // RELATIVE
                from = cur.first + rownum;
                break;
            case 0x80: // REFRESH
                from = cur.first;
                nrows = cur.count;
                break;
            default:
                throw new SQLException("Invalid fetch type " + type + ".", "42000", 16902);
            }
            int last = from + nrows - 1;
            cur.first = Math.max(from, 1);
            cur.count = Math.min(last, n) - cur.first + 1;
            if (cur.count <= 0) { // before row 1 moving back, after the last moving forward
                cur.first = last < 1 ? 0 : n + 1;
                cur.count = 0;
            }
            if (noMetadata) {
                o.write(0x81);
                w(0xFFFF, 2);
            } else {
                colMetadata(cur.cols);
            }
            for (int i = cur.first; i < cur.first + cur.count; i++) {
                o.write(0xD1);
                Object[] row = cur.rows.get(i - 1);
                for (int c = 0; c < row.length; c++) {
                    cell(cur.cols[c], row[c]);
                }
            }
            returnStatus();
            done(0xFE, 0x10, cur.count);
        }

        /** sp_cursor(cursor, optype, rownum, table, values...): UPDATE 0x21, DELETE 0x22, INSERT 0x04. */
        private void change(List<Object> p, List<String> names) throws SQLException {
            Cursor cur = cursor(p.get(0));
            if (cur.readOnly) {
                throw new SQLException("The cursor is READ ONLY.", "42000", 16929);
            }
            int op = number(p.get(1));
            String table = p.size() > 3 && p.get(3) != null ? ((String) p.get(3)).trim() : "";
            int t = table.isEmpty() ? 1 : cur.tables.indexOf(table) + 1;
            if (t < 1 || t > cur.tables.size()) {
                throw new SQLException("Invalid table name '" + table + "'.", "42000", 208);
            }
            String sqlTable = quote(cur.schemas.get(t - 1)) + "." + quote(cur.tables.get(t - 1));
            int last = cur.cols.length - 1;
            Map<Integer, Object> set = new LinkedHashMap<>();
            String statement = null;
            for (int i = 4; i < p.size(); i++) {
                if (names.get(i).isEmpty()) {
                    statement = (String) p.get(i);
                } else {
                    set.put(column(cur, t, names.get(i).substring(1)), p.get(i));
                }
            }
            List<Object> args = new ArrayList<>(set.values());
            StringBuilder sql = new StringBuilder();
            Object[] row;
            if (op == 0x04) {
                if (statement != null) {
                    try (Statement st = db.createStatement()) {
                        st.executeUpdate(statement.replaceFirst("(?i)^\\s*INSERT\\s+(?!INTO\\s)", "INSERT INTO "));
                    }
                } else {
                    StringBuilder marks = new StringBuilder();
                    for (int c : set.keySet()) {
                        sql.append(sql.length() == 0 ? "" : ", ").append(quote(cur.cols[c].name));
                        marks.append(marks.length() == 0 ? "?" : ", ?");
                    }
                    execute("INSERT INTO " + sqlTable + " (" + sql + ") VALUES (" + marks + ")", args);
                }
                row = new Object[cur.cols.length];
                row[last] = 1;
                cur.rows.add(row);
            } else {
                int place = number(p.get(2));
                if (place < 1 || place > cur.count) {
                    throw new SQLException("The row " + place + " is not in the fetch buffer.", "42000", 16931);
                }
                row = cur.rows.get(cur.first + place - 2);
                StringBuilder where = new StringBuilder();
                List<Object> keys = new ArrayList<>();
                for (int c = 0; c < last; c++) {
                    if (cur.cols[c].tableIndex == t && (cur.cols[c].status & 0x08) != 0) {
                        where.append(where.length() == 0 ? " WHERE " : " AND ").append(quote(cur.cols[c].name)).append(" = ?");
                        keys.add(row[c]);
                    }
                }
                if (keys.isEmpty()) {
                    throw new SQLException("The table " + table + " has no key among the cursor's columns.", "42000", 16932);
                }
                if (op == 0x22) {
                    execute("DELETE FROM " + sqlTable + where, keys);
                    Arrays.fill(row, null);
                    row[last] = 2;
                } else if (op == 0x21) {
                    for (int c : set.keySet()) {
                        sql.append(sql.length() == 0 ? "" : ", ").append(quote(cur.cols[c].name)).append(" = ?");
                    }
                    args.addAll(keys);
                    execute("UPDATE " + sqlTable + " SET " + sql + where, args);
                } else {
                    throw new SQLException("Invalid sp_cursor operation " + op + ".", "42000", 16902);
                }
            }
            for (Map.Entry<Integer, Object> e : set.entrySet()) {
                row[e.getKey()] = e.getValue();
            }
            returnStatus();
            done(0xFE, 0x10, 1);
        }

        /** The index of the named column of table t. */
        private static int column(Cursor cur, int t, String name) throws SQLException {
            for (int c = 0; c < cur.cols.length - 1; c++) {
                if (cur.cols[c].tableIndex == t && cur.cols[c].name.equalsIgnoreCase(name)) {
                    return c;
                }
            }
            throw new SQLException("Invalid column name '" + name + "'.", "42000", 207);
        }

        private static String quote(String name) {
            return "\"" + name.replace("\"", "\"\"") + "\"";
        }

        private void execute(String sql, List<Object> args) throws SQLException {
            try (PreparedStatement ps = db.prepareStatement(sql)) {
                for (int i = 0; i < args.size(); i++) {
                    ps.setObject(i + 1, args.get(i));
                }
                ps.executeUpdate();
            }
        }
    }
}
