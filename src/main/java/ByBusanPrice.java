/*
 * Polls a paged Busan market price table every INTERVAL minutes, forever, keeping only rows newer
 * than the previous run. Each cycle takes today's date, fetches pages from 1 upward, joins each
 * row's cells with semicolons, and stops at the first row not after lastUpdated, so it relies on
 * the table listing newest rows first. The collected set goes to Ultility.saveData and backupData.
 * lastUpdated then moves to the first row's timestamp. The newItems field is replaced at the start
 * of every cycle.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ByBusanPrice implements IPriceCollector {

	@SuppressWarnings("deprecation")
	@Override
	public void crawlData(String storagePathFile, String backupPathFolder) {
		int year = 2016;
		int month = 5;
		int day = 27;
		int hour = 0;
		int minute = 0;
		int second = 0;
		Date current = new Date();
		// The first cutoff is INTERVAL minutes before start, so the first cycle keeps only rows
		// from the last two minutes.
		Date lastUpdated = new Date(current.getTime() - INTERVAL * 60
				* 1000);
		boolean hasNext;
		try {
			while (true) {
				newItems = new HashSet<String>();

				Date date = new Date();
				year = date.getYear();
				month = date.getMonth();
				day = date.getDate();
				hour = date.getHours();
				minute = date.getMinutes();
				second = date.getSeconds();

				// If no row is read, this time becomes the next cutoff. The year from getYear is
				// still offset by 1900 here, which is why it is rebuilt before the Calendar year
				// replaces it.
				date = new Date(year, month, day, hour, minute, second);

				Calendar calendar = Calendar.getInstance();
				year = calendar.get(Calendar.YEAR);

				hasNext = true;
				int page = 1;
				int count = 0;
				do {
					try {
						Document doc = Jsoup.connect(
								"http://bymarket2.busan.go.kr/bymarket_busan_go_kr/realtime_iframe.asp?page_num="
										+ page + "&sel_date=" + year + "-"
										+ (month + 1) + "-" + day).get();
						Element tbody = doc
								.getElementsByClass("basic")
								.first();

						Elements lstTr = tbody.getElementsByTag("tr");
						Elements lstTd = tbody.getElementsByTag("td");

						// A table with two or fewer td cells is treated as having no data today.
						if (lstTd.size() > 2) {
							for (int i = 1; i < lstTr.size(); i++) {
								String item = "";
								Elements tds = lstTr.get(i).getElementsByTag(
										"td");

								String dt = tds.get(0).text();
								// The first cell is read at fixed offsets: year 0-3, month 5-6,
								// day 8-9, hour 11-12, minute 14-15, second 17-18. The month is
								// made zero-based for Date.
								int currentYear = Integer.parseInt(dt
										.substring(0, 4));
								int currentMonth = Integer.parseInt(dt
										.substring(5, 7)) - 1;
								int currentDay = Integer.parseInt(dt.substring(
										8, 10));

								int currentHour = Integer.parseInt(dt
										.substring(11, 13));
								int currentMinute = Integer.parseInt(dt
										.substring(14, 16));
								int currentSecond = Integer.parseInt(dt
										.substring(17, 19));

								Date currentDate = new Date(currentYear - 1900,
										currentMonth, currentDay, currentHour,
										currentMinute, currentSecond);

								// The first data row of page 1 is the newest and becomes the next
								// cutoff.
								if (page == 1 && i == 1) {
									date = currentDate;
								}

								if (currentDate.getTime() - lastUpdated.getTime() <= 0) {
									hasNext = false;
									break;
								}

								for (int j = 0; j < tds.size(); j++) {
									item += tds.get(j).text().trim() + ";";
								}
								// Drops the trailing separator, so cells a and b give "a;b".
								item = item.substring(0, item.lastIndexOf(";"));
								System.out.println(item);
								// The set drops duplicate rows.
								newItems.add(item);
								count++;
							}
							page++;
						} else {
							System.out.println("Busan: No data in today!");
							hasNext = false;
						}
					} catch (Exception e) {
						// Give up this update; the next one starts again from the same last item
						e.printStackTrace();
						hasNext = false;
						newItems.clear();
						date = lastUpdated;
					}
					Thread.sleep(1000);
				} while (hasNext);
				System.out.println("Busan: " + year + "-" + (month + 1) + "-"
						+ day + " & page = " + (page - 1) + " ==> " + count);
				Ultility.saveData(newItems, storagePathFile);
				long timestamp = new Date().getTime();
				Ultility.backupData(storagePathFile,
						backupPathFolder + "By-Busan_" + timestamp + ".txt",
						newItems.size() > 0);
				System.out.println("Busan: The price is up-to-date! "
						+ new Date());
				lastUpdated = date;
				System.out.println("Busan: The last item is "
						+ lastUpdated.toString());

				// With INTERVAL 2 this sleeps 120000 ms.
				Thread.sleep(INTERVAL * 60 * 1000);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private HashSet<String> newItems = new HashSet<String>();
	/**
	 * Minutes between cycles; also sets the first cutoff.
	 */
	private int INTERVAL = 2;

}
