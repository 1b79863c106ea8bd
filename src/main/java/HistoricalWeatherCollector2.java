/**
 * Starts one MultiThreading2 thread; no arguments are read.
 */
public class HistoricalWeatherCollector2 {

	public static void main(String[] args) {
		MultiThreading2 mt = new MultiThreading2();
		
		mt.start();

	}

}
