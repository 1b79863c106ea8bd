/*
 * Checks ImportDataDaily and TestDatabase against the live table daily_weather_history, reached
 * through Database's SSH tunnel, and checks that Database refuses an SSH host whose key is
 * unknown. Each test first sets the table up with update, which opens and closes a tunnel of its
 * own. The program under test then connects separately. The tests all share this one table, so
 * they expect no other writer while they run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

import com.jcraft.jsch.JSchException;

/** ImportDataDaily and TestDatabase, through the SSH tunnel to MariaDB that stubs/services.sh starts. */
public class DatabaseTest {

    /**
     * Opens a separate tunnel and connection for each statement and closes both afterwards. The
     * change is therefore already committed under JDBC's default auto-commit before the program
     * under test connects and reads the table.
     */
    static void update(String sql) throws Exception {
        Database db = new Database();
        db.GetConnection().createStatement().executeUpdate(sql);
        db.Close();
    }

    @Test
    public void importDataDailyLoadsADayALineWithDashAndNAAsTheCodeSays() throws Exception {
        // ImportDataDaily is expected to read this fixed file. HistoricalWeatherCollector2 is
        // expected to write the same path in WeatherTest, so either test overwrites the other's
        // data.
        Files.write(Paths.get("/home/hduser/data/weather/Gwangju_Weather_Daily.txt"), List.of(
                "2016-01-30;8;3;-2;1;-3;-8;87;64;41;1029;1026;1023;10.0;9.0;5.0;19;6;-;Rain&Fog",
                "2016-01-31;-;5;1;4;0;-4;N/A;71;-;1024;1021;1018;-;8.5;3.0;26;9;37;"));
        // Emptied so that the two lines written above are the only rows read back below.
        update("DELETE FROM daily_weather_history");

        String printed = StandIn.printed(() -> ImportDataDaily.main(new String[0]), null);
        assertTrue(printed, printed.endsWith("Finished" + System.lineSeparator()));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Each row holds the 20 columns after the first, read as doubles, with dates as epoch
        // milliseconds of local midnight. Traced on the second line: '-' and 'N/A' in the first
        // twelve values become 9999, while '-' in the thirteenth value becomes 0, as does the
        // first line's '-' in the eighteenth.
        double[][] expected = {
                { 1, format.parse("2016-01-30").getTime(), 8, 3, -2, 1, -3, -8, 87, 64, 41, 1029, 1026, 1023, 10, 9, 5, 19, 6, 0 },
                { 1, format.parse("2016-01-31").getTime(), 9999, 5, 1, 4, 0, -4, 9999, 71, 9999, 1024, 1021, 1018, 0, 8.5, 3, 26, 9, 37 } };
        // The empty events field of the second line is expected to be stored as '-'.
        String[] events = { "Rain&Fog", "-" };
        Database db = new Database();
        ResultSet rows = db.ExecuteQuery("SELECT * FROM daily_weather_history ORDER BY d_id");
        for (int row = 0; row < expected.length; row++) {
            rows.next();
            double[] values = new double[20];
            for (int column = 0; column < 20; column++)
                values[column] = rows.getDouble(column + 2);
            assertArrayEquals(expected[row], values, 0);
            assertEquals(events[row], rows.getString("events"));
        }
        // Exactly two rows are expected, so any extra row left over or imported fails here.
        assertFalse(rows.next());
        db.Close();
    }

    @Test
    public void testDatabasePrintsTheDateOfTheLastRowOrMinusOne() throws Exception {
        update("DELETE FROM daily_weather_history");
        assertEquals("-1", StandIn.printed(() -> TestDatabase.main(new String[0]), null).trim());

        // The row inserted second carries the smaller date (1454198400000 against 1454284800000),
        // and it is the expected output. A program that picked the largest date would print
        // 1454284800000 and fail.
        update("INSERT INTO daily_weather_history(city_id, date) VALUES (1, 1454284800000), (1, 1454198400000)");
        assertEquals("1454198400000", StandIn.printed(() -> TestDatabase.main(new String[0]), null).trim());
    }

    @Test
    public void databaseRefusesAnSshHostWhoseKeyIsNotInKnownHosts() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString()); // no .ssh/known_hosts
        try {
            // Database names its file as ~/.ssh/known_hosts. The test expects that path to follow
            // user.home, so it finds no key, and StrictHostKeyChecking=yes should then make
            // connect throw.
            assertThrows(JSchException.class, Database::new);
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
