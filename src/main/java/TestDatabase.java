/*
 * Reads the date column of the daily_weather_history row with the highest d_id and prints it, or
 * -1 when there is no row.
 */
import com.jcraft.jsch.JSchException;

import java.sql.ResultSet;
import java.sql.SQLException;

public class TestDatabase {

    public static void main(String[] args) throws JSchException, SQLException {
        Database db = new Database();

        ResultSet rs = db.ExecuteQuery("SELECT date  FROM daily_weather_history ORDER BY d_id DESC limit 1");
        long date = -1;
        if (rs.next())
        {
            date = rs.getLong(1);
        }
        db.Close();
        System.out.println(date);
    }
}
