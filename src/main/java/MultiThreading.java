/*
 * Crawls one station's daily weather summaries from Wunderground between startDate and endDate,
 * one monthly history page per request, and writes one CSV line per day under output. run maps
 * areaCode to a station code and walks month by month from the start date. It stops once a row's
 * date equals endDate. All progress lives in local variables, so each run starts again from
 * startDate.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class MultiThreading extends Thread {
    String startDate = "2016-01-01";
    String endDate = "2016-12-31";
    String areaCode = "105";
    String output = "/home/hduser/data/weather";
    HashMap<String, String> listAreaCode = new HashMap<>();

    @Override
    public void run() {
        // For the default fields the file is named 105-20160101-20161231.csv, and FileWriter
        // without append replaces any earlier file of that name.
        String fileName = areaCode + "-" + startDate.replace("-", "") + "-" + endDate.replace("-", "") + ".csv";
        try (FileWriter fw = new FileWriter(output + "/" + fileName);
                BufferedWriter bw = new BufferedWriter(fw))
        {
            // Keys are the numeric area codes used in ids and file names; values are the station
            // codes placed in the request path.
            listAreaCode.put("101", "RKPK");
            listAreaCode.put("102", "RKTU");
            listAreaCode.put("103", "RKTN");
            listAreaCode.put("104", "RKJK");
            listAreaCode.put("105", "RKJB");
            listAreaCode.put("106", "RKPC");
            listAreaCode.put("107", "RKSG");
            listAreaCode.put("108", "RKTP");
            listAreaCode.put("109", "RKSI");
            listAreaCode.put("110", "RKNW");
            listAreaCode.put("111", "RKNY");
                  
            // We use a while loop to crawl the data from Wunderground
            int currentYear = 2016;
            int currentMonth = 1;
            int currentDay = 1;
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
            Date date1 = sdf.parse(startDate);
            Date date2 = sdf.parse(endDate);
            Date today = new Date();

            // Ex: 2017,04,17
            currentDay = Integer.parseInt(startDate.substring(8, 10));
            // The start date's day, year and month replace the initial values above; the day
            // applies to the first month only and is reset to 1 after it.
            currentYear = Integer.parseInt(startDate.substring(0, 4));
            currentMonth = Integer.parseInt(startDate.substring(5, 7));
            
            // An end date later than now is refused with a message, after the output file has
            // already been created empty.
            if (!date2.after(today)) 
            {
                // date1 moves to the date of each written row, so the loop ends after the endDate
                // row is written and the inner break fires.
                while (date1.before(date2)) 
                {
                    Document doc = Jsoup.connect("https://www.wunderground.com/history/airport/" + listAreaCode.get(areaCode) + "/" + currentYear + "/" + currentMonth + "/" + currentDay + "/MonthlyHistory.html").get();
                    Element table = doc.getElementById("obsTable");
                    Elements trs = table.getElementsByTag("tr");
                    String month = currentMonth < 10 ? "0" + currentMonth : currentMonth + "";
                    // The first two table rows carry no day data, so day d is read from row d + 1;
                    // a 31-day month gives 33 rows and dayInMonth 31.
                    int dayInMonth = trs.size() - 2;
                    
                    for (int d = currentDay; d <= dayInMonth; d++) 
                    {
                        Elements tds = trs.get(d + 1).getElementsByTag("td");
                        String day = tds.get(0).text().length() < 2 ? "0" + tds.get(0).text() : tds.get(0).text();
                        currentDay = Integer.parseInt(day);
                        String date = currentYear + "-" + month + "-" + day;
                        // For 5 Jan 2016 in area 105 the line starts 10520160105,105,2016-01-05,
                        // and then six cell values follow, each ending in a comma.
                        String data = areaCode + date.replace("-", "") + "," + areaCode + "," + date + ",";

                        date1 = sdf.parse(date);

                        // Take columns 1-3 and 7-9, then the events
                        for (int i = 1; i < 4; i++)
                            data += tds.get(i).text() + ",";
                        
                        for (int i = 7; i < 10; i++)
                            data += tds.get(i).text() + ",";

                        String event = tds.get(tds.size() - 1).text().replace(" , ", "&");
                        if (event.length() > 3)
                            data += event;
                        
                        System.out.println(data);
                        bw.write(data);
                        bw.newLine();

                        if (date1.equals(date2))
                            break;
                    }
                        
                    Thread.sleep(3000);
                    
                    // Move on to the next month
                    currentMonth += 1;
                    currentDay = 1;

                    if (currentMonth == 13) 
                    {
                        currentMonth = 1;
                        currentYear += 1;
                    } 
                }
            }
            else
                System.out.println("The end date should be before today!");
        } 
        catch (Exception e) 
        {
            // Any failure, such as a page without obsTable, ends the whole crawl; lines already
            // written stay in the file because try-with-resources closes the writer.
            e.printStackTrace();
        }
    }
}
