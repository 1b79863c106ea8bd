/*
 * Scrapes Gwangju Seobu market price lists one day at a time over a fixed date range. It walks
 * each category and subcategory code pair and writes one semicolon-joined record per seven list
 * items to Gwangju_Seobu_Market.txt in the working directory. For each date and pair, pages are
 * read from 1 until a list is empty or a request fails, with a one-second pause after each
 * request. The year, month and day fields hold the date put into the URL and are advanced together
 * with date. When done, it prints the elapsed seconds.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class MultiThread1 extends Thread {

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

			// Each category key maps to its subcategory codes, and every pair is queried
			// separately. HashMap gives no fixed category order.
			HashMap<String, ArrayList<String>> codes = new HashMap<String, ArrayList<String>>();
			codes.put("03", new ArrayList<String>(Arrays.asList("01")));
			codes.put("05", new ArrayList<String>(Arrays.asList("01", "02")));
			codes.put(
					"06",
					new ArrayList<String>(Arrays.asList("01", "03", "12", "14")));
			codes.put("08", new ArrayList<String>(Arrays.asList("01", "03")));
			codes.put("09", new ArrayList<String>(Arrays.asList("01", "02")));
			codes.put("10", new ArrayList<String>(Arrays.asList("01")));
			codes.put("11", new ArrayList<String>(Arrays.asList("03")));
			codes.put("12", new ArrayList<String>(Arrays.asList("01", "09")));
			codes.put("17", new ArrayList<String>(Arrays.asList("02")));

			// getYear removes the constructor's 1900 offset, so year gets back the number passed
			// in; the month is made one-based for the URL.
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
			FileWriter fw = new FileWriter("Gwangju_Seobu_Market.txt");
			BufferedWriter bw = new BufferedWriter(fw);
			// The end is one day after the start, so the loop handles a single date: after one
			// 24-hour step, compareTo returns 0.
			Date dateEnd = new Date(2016, 5, 28);
			int count = 0;
			while (date.compareTo(dateEnd) < 0) {
				for (String cate : codes.keySet()) {
					for (String subcate : codes.get(cate)) {
						boolean hasNext = true;
						int page = 1;
						do {

							try {
								Document doc = Jsoup
										.connect("http://seobu-market.gwangju.go.kr/sub3/sub_3_1_1.asp?large="
												+ cate
												+ "&mid="
												+ subcate
												+ "&page_num="
												+ page
												+ "&yy="
												+ year
												+ "&mm="
												+ month
												+ "&dd=" + day)
										.get();
								Element div = doc
										.getElementById("real_board_list");
								Element ul = div.getElementsByTag("ul").first();
								Elements lstLI = ul.getElementsByTag("li");
								if (lstLI.size() > 0) {
									// count shows the records written before this page.
									System.out.println(year + "-" + month + "-"
											+ day + " & page = " + page
											+ " ==> " + count);
									String item = "";
									for (int i = 0; i < lstLI.size(); i++) {
										String tmp = lstLI.get(i).text();
										// Items with class lo_list6 use only the text of their
										// font children.
										if (lstLI.get(i).attr("class")
												.equals("lo_list6")) {
											tmp = lstLI.get(i)
													.getElementsByTag("font")
													.text();
										}

										item += tmp.trim() + ";";
										// Every seventh item closes a record; i = 6 closes items 0
										// to 6. item is declared per page, so a group left
										// incomplete at the end of a page is not written.
										if ((i + 1) % 7 == 0) {
											item = item.substring(0,
													item.lastIndexOf(";"));
											bw.write(item);
											bw.newLine();
											item = "";
											count++;
										}
									}
									page++;
								} else {
									hasNext = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								hasNext = false;
							}
							Thread.sleep(1000);
						} while (hasNext);
					}
				}
				System.out.println("Records: " + count);

				dtCurrent = new Date();
				calendar = new GregorianCalendar();
				calendar.setTime(dtCurrent);
				currentYear = calendar.get(Calendar.YEAR);
				currentMonth = calendar.get(Calendar.MONTH) + 1;
				currentDay = calendar.get(Calendar.DAY_OF_MONTH);

				// 86,400,000 ms is one day. It fits in an int before it is added to the long time.
				date = new Date(date.getTime() + 1000 * 60 * 60 * 24);
				year = date.getYear();
				month = date.getMonth() + 1;
				day = date.getDate();
			}
			bw.close();
			long estimatedTime = System.currentTimeMillis() - startTime;
			// Integer division gives whole seconds.
			System.out.println(estimatedTime / 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
