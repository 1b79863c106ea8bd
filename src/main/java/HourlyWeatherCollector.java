/**
 * Starts a WeatherDataCollector thread only when exactly two arguments give the area code and
 * output directory.
 */
public class HourlyWeatherCollector {

	public static void main(String[] args) {
		String areaCode = "105";
		String output = "/home/hduser/data/weather/realtime";
		if (args != null && args.length == 2) {
			areaCode = args[0];
			output = args[1];
			WeatherDataCollector thread1 = new WeatherDataCollector(areaCode,
					output);
			thread1.start();
		} else {
			System.out.println("Area code and directory of output data are required!");
		}
	}

}
