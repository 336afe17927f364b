/*
 * Answers ResultSetMetaData questions from parallel arrays that the reply reader in g fills.
 * COLMETADATA sets names, TDS types, lengths, precisions and scales; TABNAME sets the table names;
 * COLINFO sets each column's table index, its base name and the visible count. Every per-column
 * method first turns the 1-based column number into an array index through a(int), which also
 * enforces the visible range. JDBC types come from the TDS type byte and, for the integer and
 * float types, also from the column length.
 */
package com.inet.tds;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a result, filled by the reply reader from COLMETADATA, TABNAME and COLINFO.
 */
class c implements ResultSetMetaData {

    String[] long_; // column names in reply order, hidden cursor columns included
    int[] I; // TDS type of each column
    int[] B; // scale of each column
    String[] new_; // base column name where COLINFO gives one
    String[] M; // table names of TABNAME
    int[] m; // per column, the index of its table in M, -1 for none
    int[] L; // the name index of CursorResultSet
    int[] lengths; // max length of each column
    int[] precisions; // precision of each decimal column, else its max length
    int columnCount; // the columns that COLINFO does not mark hidden

    /**
     * Leaves every array null and columnCount 0, so until a COLMETADATA arrives each per-column
     * method fails in a(int) with S1002 rather than reading an array.
     */
    c(a statement, CursorResultSet rs) {
    }

    /**
     * The 0-based index of a column number.
     */
    int a(int column) throws SQLException {
        // The bound is the visible count, not the array length, so columns COLINFO marked hidden
        // lower the highest reachable index; column 0 and negative numbers fail too.
        if (column < 1 || column > columnCount) {
            throw TdsDriver.a("Column index out of range: " + column, "S1002");
        }
        return column - 1;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getColumnType(int column) throws SQLException {
        int i = a(column);
        switch (I[i]) {
        case 0x26: // INTN
        case 0x30: // INT1
        case 0x34: // INT2
        case 0x38: // INT4
        case 0x7F: // INT8
            // One type byte covers several widths, so the length decides: length 1 is TINYINT, 2
            // SMALLINT, 4 INTEGER, and anything else, such as 8, BIGINT. A fixed INT4 has length 4
            // from fixedLength and maps to INTEGER.
            return lengths[i] == 1 ? Types.TINYINT : lengths[i] == 2 ? Types.SMALLINT
                    : lengths[i] == 4 ? Types.INTEGER : Types.BIGINT;
        case 0x6D: // FLTN
        case 0x3B: // REAL
        case 0x3E: // FLOAT
            // A length of 4 means single precision and anything else double; FLTN needs this check
            // because its length is set per column.
            return lengths[i] == 4 ? Types.REAL : Types.DOUBLE;
        case 0x3C: // MONEY
        case 0x7A: // SMALLMONEY
        case 0x6E: // MONEYN
        case 0x6A: // DECIMAL
            // Money and DECIMAL columns both report DECIMAL, matching the BigDecimal that g.do__4
            // builds for them, at scale 4 for money.
            return Types.DECIMAL;
        case 0x6C: // NUMERIC
            return Types.NUMERIC;
        case 0x32: // BIT
        case 0x68: // BITN
            return Types.BIT;
        case 0x3A: // SMALLDATETIME
        case 0x3D: // DATETIME
        case 0x6F: // DATETIMN
            return Types.TIMESTAMP;
        case 0x2F: // CHAR
        case 0xAF: // BIGCHAR
        case 0xEF: // NCHAR
            return Types.CHAR;
        case 0x27: // VARCHAR
        case 0xA7: // BIGVARCHAR
        case 0xE7: // NVARCHAR
            return Types.VARCHAR;
        case 0x23: // TEXT
        case 0x63: // NTEXT
            return Types.LONGVARCHAR;
        case 0x2D: // BINARY
        case 0xAD: // BIGBINARY
            return Types.BINARY;
        case 0x25: // VARBINARY
        case 0xA5: // BIGVARBINARY
            return Types.VARBINARY;
        case 0x22: // IMAGE
            return Types.LONGVARBINARY;
        default:
            return Types.OTHER;
        }
    }

    public String getColumnTypeName(int column) throws SQLException {
        // The JDBC type's name is used, so a MONEY column reports DECIMAL rather than a server
        // type name.
        return java.sql.JDBCType.valueOf(getColumnType(column)).getName();
    }

    public String getColumnClassName(int column) throws SQLException {
        // Follows getColumnType, so TINYINT and SMALLINT report Integer too, matching the Integer
        // that g.do__4 builds for 1-, 2- and 4-byte integers.
        switch (getColumnType(column)) {
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
            return "java.lang.Float";
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "java.math.BigDecimal";
        case Types.BIT:
            return "java.lang.Boolean";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return "java.lang.String";
        default:
            // [B is the class name of byte[], which binary and unrecognised columns decode to.
            return "[B";
        }
    }

    public String getColumnName(int column) throws SQLException {
        return long_[a(column)];
    }

    public String getColumnLabel(int column) throws SQLException {
        // No separate labels are kept, so the label is the name from COLMETADATA.
        return long_[a(column)];
    }

    public String getTableName(int column) throws SQLException {
        int i = a(column);
        // COLINFO stores each table number minus one, so table 1 reads M[0] and table 0 gives -1
        // and an empty name. Without TABNAME or COLINFO the name is empty too.
        return M == null || m == null || m[i] < 0 ? "" : M[m[i]];
    }

    public String getSchemaName(int column) throws SQLException {
        a(column);
        return "";
    }

    public String getCatalogName(int column) throws SQLException {
        a(column);
        return "";
    }

    public int getPrecision(int column) throws SQLException {
        // For DECIMAL and NUMERIC this is the precision byte of TYPE_INFO; every other type
        // repeats its max length, so an INT4 column reports 4.
        return precisions[a(column)];
    }

    public int getScale(int column) throws SQLException {
        return B[a(column)];
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return lengths[a(column)];
    }

    public boolean isCurrency(int column) throws SQLException {
        int type = I[a(column)];
        // Only the three money type bytes count; a DECIMAL column reports false.
        return type == 0x3C || type == 0x7A || type == 0x6E;
    }

    public boolean isSigned(int column) throws SQLException {
        switch (getColumnType(column)) {
        // TINYINT is left out because g reads one-byte integers as unsigned, 0 to 255.
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    public int isNullable(int column) throws SQLException {
        a(column);
        // The reply reader skips the column flags, so every column reports unknown.
        return columnNullableUnknown;
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        a(column);
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        a(column);
        return false;
    }

    public boolean isSearchable(int column) throws SQLException {
        a(column);
        return true;
    }

    /**
     * These answers are fixed and ignore the column; a(column) is called only to reject bad column
     * numbers.
     */
    public boolean isReadOnly(int column) throws SQLException {
        a(column);
        return false;
    }

    public boolean isWritable(int column) throws SQLException {
        a(column);
        return true;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        a(column);
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw TdsDriver.a("Function not supported", "IM001");
    }
}
