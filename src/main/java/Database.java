import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ResourceBundle;

/**
 * The weather database, reached through an SSH tunnel: an SSH session to its host, a local port
 * forward through it, then JDBC over the forward. Settings: database.properties.
 */
public class Database
{
    private Session session;
    private Connection conn;

    public Database() throws JSchException, SQLException
    {
        ResourceBundle settings = ResourceBundle.getBundle("database");

        session = new JSch().getSession(settings.getString("ssh.user"), settings.getString("ssh.host"),
                Integer.parseInt(settings.getString("ssh.port")));
        session.setPassword(settings.getString("ssh.password"));
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();

        // Any free local port, forwarded to the database as the SSH host sees it
        int localPort = session.setPortForwardingL(0, settings.getString("db.host"),
                Integer.parseInt(settings.getString("db.port")));
        conn = DriverManager.getConnection("jdbc:mariadb://localhost:" + localPort + "/" + settings.getString("db.name"),
                settings.getString("db.user"), settings.getString("db.password"));
    }

    public Connection GetConnection()
    {
        return conn;
    }

    public ResultSet ExecuteQuery(String sql) throws SQLException
    {
        return conn.createStatement().executeQuery(sql);
    }

    public void Close() throws SQLException
    {
        conn.close();
        session.disconnect();
    }
}
