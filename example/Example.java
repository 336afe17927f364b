/*
 * Runs the driver end to end. It connects as user sa with an empty password, then creates and
 * fills a fruit table through a plain statement and prints it. It then opens a scroll-sensitive
 * updatable result on the same table and moves, updates, inserts and deletes through it before
 * printing the table again. Both statements share one connection, whose monitor keeps each request
 * paired with its reply.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Connects to the URL given, or to the stand-in SQL Server started in-process; fills a table,
 * reads it forward-only, then moves, updates, inserts and deletes through an updatable cursor.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // With no argument the URL names localhost and the port that start(0) returns; an argument
        // replaces the whole URL, so it needs the jdbc:tds: prefix for TdsDriver to accept it.
        String url = args.length > 0 ? args[0] : "jdbc:tds:localhost:" + tds.StandInServer.start(0);
        Properties props = new Properties();
        props.setProperty("user", "sa");
        props.setProperty("password", "");
        try (Connection con = DriverManager.getConnection(url, props)) {
            Statement st = con.createStatement();
            st.executeUpdate("CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20), price MONEY)");
            // executeUpdate returns the count of the last DONE that carries one, so the four-row
            // INSERT prints inserted 4; the CREATE TABLE before it gets -1.
            System.out.println("inserted " + st.executeUpdate(
                    "INSERT INTO fruit VALUES (1, 'apple', 0.5), (2, 'pear', 0.75), (3, 'plum', 0.2), (4, 'fig', 1.1)"));
            print("read", st.executeQuery("SELECT * FROM fruit ORDER BY id"));

            // A scroll-sensitive, updatable statement makes executeQuery open a server cursor
            // through sp_cursoropen instead of buffering rows from a SQL batch.
            Statement cursor = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ResultSet rs = cursor.executeQuery("SELECT * FROM fruit ORDER BY id");
            rs.setFetchSize(2);
            rs.last();
            System.out.println("last row " + rs.getRow() + ": " + rs.getString("name"));
            // Row 2 in id order is pear, whose price goes from 0.75 to 0.8.
            rs.absolute(2);
            rs.updateBigDecimal("price", new java.math.BigDecimal("0.8"));
            rs.updateRow();
            System.out.println("updated row 2: " + rs.getString("name") + " " + rs.getBigDecimal("price"));
            rs.moveToInsertRow();
            rs.updateInt("id", 5);
            rs.updateString("name", "kiwi");
            rs.updateDouble("price", 0.3);
            rs.insertRow();
            rs.moveToCurrentRow();
            System.out.println("inserted: " + rs.getInt("id") + " " + rs.getString("name"));
            // first moves back to id 1, apple, which deleteRow then removes.
            rs.first();
            rs.deleteRow();
            System.out.println("deleted row 1: " + rs.rowDeleted());
            rs.close();
            // The forward-only st reads the table again after the cursor's changes.
            print("now", st.executeQuery("SELECT * FROM fruit ORDER BY id"));
        }
    }

    /**
     * Prints each row by column position as id, name and price, then closes the result, since the
     * callers pass results they never close themselves.
     */
    private static void print(String what, ResultSet rs) throws Exception {
        while (rs.next()) {
            System.out.println(what + ": " + rs.getInt(1) + " " + rs.getString(2) + " " + rs.getBigDecimal(3));
        }
        rs.close();
    }
}
