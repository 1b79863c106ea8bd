/*
 * Scrapes the Busan Eomgung market realtime price table one day at a time over a fixed date range.
 * For each date, pages are fetched from 1 until a table holds only its header row or a request
 * fails, with a one-second pause after each request. Each data row's trimmed cells are joined with
 * semicolons and written as one line to Busan_Eomgung_Market.txt in the working directory. Running
 * record counts and the elapsed seconds are printed.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class MultiThread2 extends Thread {

	int year = 2005;
	int month = 0;
	int day = 3;
	int currentYear = 2006;
	int currentMonth = 0;
	int currentDay = 1;

	int countOK = 0;
	int countFail = 0;

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		try {
			long startTime = System.currentTimeMillis();

			// getYear removes the constructor's 1900 offset, giving back the year passed in; the
			// month becomes one-based for the URL's mm parameter.
			Date date = new Date(2016, 5, 27);
			year = date.getYear();
			month = date.getMonth() + 1;
			day = date.getDate();

			Date dtCurrent = new Date();
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(dtCurrent);
			currentYear = calendar.get(Calendar.YEAR);
			currentMonth = calendar.get(Calendar.MONTH) + 1;
			currentDay = calendar.get(Calendar.DAY_OF_MONTH);

			// write to file:
			FileWriter fw = new FileWriter("Busan_Eomgung_Market.txt");
			BufferedWriter bw = new BufferedWriter(fw);
			// One day after the start, so only a single date is scraped.
			Date dateEnd = new Date(2016, 5, 28);
			int count = 0;
			while (date.compareTo(dateEnd) < 0) {

				boolean hasNext = true;
				int page = 1;
				do {

					try {
						Document doc = Jsoup
								.connect("http://www.eomgung-market.busan.kr/egmarket_busan_go_kr/realtime_iframe.asp?page_num="
										+ page
										+ "&yy="
										+ year
										+ "&mm="
										+ month
										+ "&dd="
										+ day
										+ "&large=&mid=&small=&cmp_cd=")
								.get();
						Element tbody = doc.getElementsByClass("basic")
								.first();
						Elements lstTr = tbody.getElementsByTag("tr");
						if (lstTr.size() > 1) { // more than the header row
							System.out.println(year + "-" + month + "-" + day
									+ " & page = " + page + " ==> " + count);
							// Row 0 is the header and is skipped.
							for (int i = 1; i < lstTr.size(); i++) {
								String item = "";
								Elements tds = lstTr.get(i).getElementsByTag(
										"td");
								for (int j = 0; j < tds.size(); j++) {
									item += tds.get(j).text().trim() + ";";
								}
								// Removes the last separator, so cells x, y, z give "x;y;z".
								item = item.substring(0, item.lastIndexOf(";"));
								System.out.println(item);
								bw.write(item);
								bw.newLine();
								count++;
							}
							page++;
						} else {
							hasNext = false;
						}
					} catch (Exception e) {
						// An error only ends paging for the current date; lines already written
						// stay.
						e.printStackTrace();
						hasNext = false;
					}
					Thread.sleep(1000);
				} while (hasNext);

				System.out.println("Records: " + count);

				dtCurrent = new Date();
				calendar = new GregorianCalendar();
				calendar.setTime(dtCurrent);
				currentYear = calendar.get(Calendar.YEAR);
				currentMonth = calendar.get(Calendar.MONTH) + 1;
				currentDay = calendar.get(Calendar.DAY_OF_MONTH);

				// Steps forward one day (86,400,000 ms) and refreshes the URL fields from it.
				date = new Date(date.getTime() + 1000 * 60 * 60 * 24);
				year = date.getYear();
				month = date.getMonth() + 1;
				day = date.getDate();
			}
			bw.close();
			long estimatedTime = System.currentTimeMillis() - startTime;
			// Elapsed time in whole seconds.
			System.out.println(estimatedTime / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
