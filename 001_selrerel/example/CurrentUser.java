/*
 * The library's example: an application that loads the driver, connects with the username and
 * password of a secret, and prints what the database says its current user is. The driver jar,
 * its DelineaDriver.properties beside it and the vendor driver are on the class path:
 *   java -cp lib/Delinea-Jdbc-Proxy.jar:lib/postgresql.jar 001_selrerel/example/CurrentUser.java [url]
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class CurrentUser {
    public static void main(String[] args) throws Exception {
        Class.forName("com.selrerel.jdbc.DelineaDriver");
        String url = args.length > 0 ? args[0] : "jdbc:delinea:5:postgresql://localhost:5432/app";
        try (Connection connection = DriverManager.getConnection(url);
                ResultSet rs = connection.createStatement().executeQuery("SELECT CURRENT_USER")) {
            rs.next();
            System.out.println("Current database user: " + rs.getString(1));
        }
    }
}
