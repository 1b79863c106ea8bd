/**
 * Launches a MultiThread2 thread, whose run method does all the scraping.
 */
public class BusanEg {

	public static void main(String[] args) {
		MultiThread2 mt = new MultiThread2();
		mt.start();
	}

}
