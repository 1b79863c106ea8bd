import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Loads semicolon-separated daily weather lines into daily_weather_history with batched inserts.
 */
public class ImportDataDaily {

	public static void main(String[] args) throws IOException, SQLException,
			ParseException, JSchException {

		Database db = new Database();
		Connection conn = db.GetConnection();


		PreparedStatement stmtInsertEvent = conn
				.prepareStatement(
						"INSERT INTO daily_weather_history(city_id,date,temp_high,"
								+ "temp_avg,temp_low,dewpoint_high,dewpoint_avg,dewpoint_low,"
								+ "humidity_high,humidity_avg,humidity_low,pressure_high,"
								+ "pressure_avg,pressure_low,visibility_high,visibility_avg,"
								+ "visibility_low,wind_high,wind_avg,wind_gust,events) VALUES("
								+ "?,?,?,"
								+ "?,?,?,?,?,"
								+ "?,?,?,?,"
								+ "?,?,?,?,"
								+ "?,?,?,?,?)",
						Statement.RETURN_GENERATED_KEYS);

		FileReader f = new FileReader(
				"/home/hduser/data/weather/Gwangju_Weather_Daily.txt");

		BufferedReader br = new BufferedReader(f);
		String s = "";
		int count = 0;

		while ((s = br.readLine()) != null) {
			// The limit -1 keeps trailing empty fields. Every line must still split into at least
			// 20 fields, or reading index 19 throws.
			String[] lines = s.split(";", -1);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

			Date d = format.parse(lines[0]);
			// The date is stored as epoch milliseconds at local midnight of that day.
			long date = d.getTime();
			// "-" marks a missing value and becomes 9999. Values are truncated toward zero, so
			// -3.7 is stored as -3.
			int temp_high = lines[1].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[1]));
			int temp_avg = lines[2].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[2]));
			int temp_low = lines[3].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[3]));
			int dewPoint_high = lines[4].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[4]));
			int dewPoint_avg = lines[5].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[5]));
			int dewPoint_low = lines[6].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[6]));

			// Humidity also treats "N/A" as missing.
			int humidity_high = (lines[7].equals("-") || lines[7]
					.equals("N/A")) ? 9999 : (int) (Float
					.parseFloat(lines[7]));
			int humidity_avg = (lines[8].equals("-") || lines[8]
					.equals("N/A")) ? 9999 : (int) (Float
					.parseFloat(lines[8]));
			int humidity_low = (lines[9].equals("-") || lines[9]
					.equals("N/A")) ? 9999 : (int) (Float
					.parseFloat(lines[9]));
			int pressure_high = lines[10].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[10]));
			int pressure_avg = lines[11].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[11]));
			int pressure_low = lines[12].equals("-") ? 9999 : (int) (Float
					.parseFloat(lines[12]));
			// Missing visibility and wind are stored as 0, not 9999, so they match a real zero.
			double visibility_high = lines[13].equals("-") ? 0 : Double
					.parseDouble(lines[13]);
			double visibility_avg = lines[14].equals("-") ? 0 : Double
					.parseDouble(lines[14]);
			double visibility_low = lines[15].equals("-") ? 0 : Double
					.parseDouble(lines[15]);
			double windSpeed_high = lines[16].equals("-") ? 0 : Double
					.parseDouble(lines[16]);
			double windSpeed_avg = lines[17].equals("-") ? 0 : Double
					.parseDouble(lines[17]);
			double windSpeed_gust = lines[18].equals("-") ? 0
					: Double.parseDouble(lines[18]);
			// Event text of three characters or fewer is stored as "-".
			String event = (lines[19].length() > 3) ? lines[19] : "-";

			// Every row from this file gets city_id 1.
			stmtInsertEvent.setInt(1, 1);
			stmtInsertEvent.setLong(2, date);
			stmtInsertEvent.setInt(3, temp_high);
			stmtInsertEvent.setInt(4, temp_avg);
			stmtInsertEvent.setInt(5, temp_low);
			stmtInsertEvent.setInt(6, dewPoint_high);
			stmtInsertEvent.setInt(7, dewPoint_avg);
			stmtInsertEvent.setInt(8, dewPoint_low);
			stmtInsertEvent.setInt(9, humidity_high);
			stmtInsertEvent.setInt(10, humidity_avg);
			stmtInsertEvent.setInt(11, humidity_low);
			stmtInsertEvent.setInt(12, pressure_high);
			stmtInsertEvent.setInt(13, pressure_avg);
			stmtInsertEvent.setInt(14, pressure_low);
			stmtInsertEvent.setDouble(15, visibility_high);
			stmtInsertEvent.setDouble(16, visibility_avg);
			stmtInsertEvent.setDouble(17, visibility_low);
			stmtInsertEvent.setDouble(18, windSpeed_high);
			stmtInsertEvent.setDouble(19, windSpeed_avg);
			stmtInsertEvent.setDouble(20, windSpeed_gust);
			stmtInsertEvent.setString(21, event);

			stmtInsertEvent.addBatch();
			count++;
			System.out.println("Record: " + count);
			// Sends a batch every 1000 rows, and the call after the loop sends the rest. For
			// example, 2500 rows go as 1000, 1000, then 500.
			if (count % 1000 == 0) {
				stmtInsertEvent.executeBatch();
				System.out.println("Inserted: " + count);
			}
		}
		stmtInsertEvent.executeBatch();

		System.out.println("Finished");
		br.close();
		conn.close();
		db.Close();

	}
}
