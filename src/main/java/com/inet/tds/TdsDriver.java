/*
 * Registers itself with DriverManager when the class loads and accepts only URLs that start with
 * jdbc:tds:. It splits the host and port out of such a URL and opens a g connection with the
 * caller's properties. The two a helpers turn failures into SQLException for the rest of the
 * driver: one passes an SQLException through or wraps any other throwable as S1000, and the other
 * builds one from a message and a state.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for Microsoft SQL Server over TDS 7.1. URLs have the form jdbc:tds:HOST[:PORT], the
 * port 1433 when left out; the properties user, password and database go into the login.
 */
public class TdsDriver implements Driver {

    private final static String PREFIX = "jdbc:tds:";

    static {
        // A registration failure surfaces as ExceptionInInitializerError, so the class fails to
        // load instead of staying unregistered.
        try {
            DriverManager.registerDriver(new TdsDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * An SQLException is passed on as it is; anything else is wrapped with state S1000.
     */
    static SQLException a(Throwable e) {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        return new SQLException(e.toString(), "S1000", e);
    }

    static SQLException a(String message, String sqlState) {
        return new SQLException(message, sqlState);
    }

    /**
     * Returns null for URLs of other drivers, as DriverManager expects.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Everything after the prefix is host[:port], split at the first colon:
        // jdbc:tds:localhost:1433 gives host localhost and port 1433, and jdbc:tds:db keeps port
        // 1433. A port that is not a number makes Integer.parseInt throw NumberFormatException.
        String host = url.substring(PREFIX.length());
        int port = 1433;
        int colon = host.indexOf(':');
        if (colon >= 0) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        // A null info becomes an empty Properties, so the login reads user, password and database
        // as empty strings.
        return new g(host, port, info == null ? new Properties() : info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Function not supported", "IM001");
    }
}
