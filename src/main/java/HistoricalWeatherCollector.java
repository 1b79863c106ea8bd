/**
 * Fills a MultiThreading thread's area code, start date, end date and output directory from
 * exactly four arguments, in that order, and starts it; otherwise only prints a message.
 */
public class HistoricalWeatherCollector {

	public static void main(String[] args) {
		MultiThreading mt = new MultiThreading();
		mt.startDate = "2016-01-01";
		mt.endDate = "2016-12-30";
		mt.areaCode = "106";
		mt.output = "/home/hduser/data/weather";
		
		if(args != null && args.length == 4){
			mt.areaCode = args[0];
			mt.startDate = args[1];
			mt.endDate = args[2];
			mt.output = args[3];
			mt.start();
		}else{
			System.out.println("Four parameters are required!");
		}
	}

}
