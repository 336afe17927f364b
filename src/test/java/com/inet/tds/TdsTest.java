/*
 * Sets up the driver tests. It starts the test server once per JVM and gives each test class a
 * connection made through DriverManager with a jdbc:tds URL. It also provides helpers that run
 * updates, open cursors, read one column as text and check SQLStates.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;

/**
 * Starts the stand-in server once and connects to it through DriverManager, as a user does.
 */
abstract class TdsTest {

    /**
     * This is 0 until the server is started; the synchronized check means it starts only once,
     * even when several test classes run their set-up at the same time.
     */
    private static int port;
    static Connection con;

    @BeforeAll
    static void connect() throws Exception {
        synchronized (TdsTest.class) {
            if (port == 0) {
                port = tds.StandInServer.start(0);
            }
        }
        Properties props = new Properties();
        props.setProperty("user", "sa");
        props.setProperty("password", "secret");
        con = DriverManager.getConnection("jdbc:tds:localhost:" + port, props);
    }

    @AfterAll
    static void disconnect() throws SQLException {
        con.close();
    }

    static void update(String... sql) throws SQLException {
        Statement st = con.createStatement();
        for (String s : sql) {
            st.executeUpdate(s);
        }
    }

    static ResultSet query(int type, int concurrency, String sql) throws SQLException {
        return con.createStatement(type, concurrency).executeQuery(sql);
    }

    /** A cursor that can be updated and scrolled, with the given fetch size. */
    static ResultSet cursor(String sql, int fetchSize) throws SQLException {
        ResultSet rs = query(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE, sql);
        // A fetch size of 0 leaves the choice of block size to the driver.
        rs.setFetchSize(fetchSize);
        return rs;
    }

    static String column(String sql) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery(sql);
        StringBuilder s = new StringBuilder();
        while (rs.next()) {
            // Rows are joined with commas, so an empty result gives "". A SQL NULL comes back from
            // getString as null, and StringBuilder appends it as the text null.
            s.append(s.length() == 0 ? "" : ",").append(rs.getString(1));
        }
        return s.toString();
    }

    static void fails(String sqlState, Executable e) {
        // This passes only if e throws an SQLException whose SQLState equals sqlState.
        assertEquals(sqlState, assertThrows(SQLException.class, e).getSQLState());
    }
}
