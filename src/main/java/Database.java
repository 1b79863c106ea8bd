import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;

/**
 * The weather database, reached through an SSH tunnel: an SSH session to its host, a local port
 * forward through it, then JDBC over the forward. Settings: database.properties. The SSH host's key
 * must be in ~/.ssh/known_hosts.
 */
public class Database
{
    private Session session;
    private Connection conn;

    /**
     * Throws the unchecked MissingResourceException if database.properties or one of its keys is
     * absent, and NumberFormatException for a port that is not a number.
     */
    public Database() throws JSchException, SQLException
    {
        ResourceBundle settings = ResourceBundle.getBundle("database");

        JSch jsch = new JSch();
        // With StrictHostKeyChecking "yes" below, connect() throws JSchException for a host whose
        // key is not in this file. DatabaseTest relies on that.
        jsch.setKnownHosts("~/.ssh/known_hosts");
        session = jsch.getSession(settings.getString("ssh.user"), settings.getString("ssh.host"),
                Integer.parseInt(settings.getString("ssh.port")));
        session.setPassword(settings.getString("ssh.password"));
        session.setConfig("StrictHostKeyChecking", "yes");
        session.connect();

        try
        {
            // Any free local port, forwarded to the database as the SSH host sees it
            int localPort = session.setPortForwardingL(0, settings.getString("db.host"),
                    Integer.parseInt(settings.getString("db.port")));
            conn = DriverManager.getConnection("jdbc:mariadb://localhost:" + localPort + "/" + settings.getString("db.name"),
                    settings.getString("db.user"), settings.getString("db.password"));
        }
        catch (JSchException | SQLException e)
        {
            // Closing the session before rethrowing means a failed constructor leaves no SSH
            // connection open.
            session.disconnect();
            throw e;
        }
    }

    public Connection GetConnection()
    {
        return conn;
    }

    public ResultSet ExecuteQuery(String sql) throws SQLException
    {
        // Callers must close the returned ResultSet, which also closes this Statement.
        Statement statement = conn.createStatement();
        statement.closeOnCompletion(); // closed with the ResultSet
        return statement.executeQuery(sql);
    }

    public void Close() throws SQLException
    {
        // JDBC is closed first, while the tunnel it runs through is still up.
        conn.close();
        session.disconnect();
    }
}
