/**
 * Runs two WeatherDataCollector2 threads at once, one per station code, city and country: Gwangju
 * and Busan.
 */
public class HourlyWeatherCollector2 {

	public static void main(String[] args) {
		WeatherDataCollector2 thread1 = new WeatherDataCollector2("RKJB",
				"Gwangju", "South+Korea");
		thread1.start();
		WeatherDataCollector2 thread2 = new WeatherDataCollector2("RKPK",
				"Busan", "South+Korea");
		thread2.start();
	}

}
