/*
 * Crawls the 2016 monthly history pages for one station and writes each day's row as a
 * semicolon-separated line to a fixed file, pausing three seconds between months.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class MultiThreading2 extends Thread {
    int currentYear = 2016;
    int maxYear = 2017;
    int count = 0;
    int currentMonth = 1;

    @Override
    public void run() {
        try (FileWriter fw = new FileWriter("/home/hduser/data/weather/Gwangju_Weather_Daily.txt");
                BufferedWriter bw = new BufferedWriter(fw))
        {
            // currentMonth is reset to 1 on reaching 13, so only the year test ends the loop; with
            // currentYear 2016 and maxYear 2017 it runs twelve times.
            while (currentYear < maxYear  && currentMonth <= 13)
            {
                Document doc = Jsoup.connect("https://www.wunderground.com/history/airport/RKJB/" + currentYear + "/" + currentMonth + "/1/MonthlyHistory.html?req_city=Kwangju&req_state=&req_statename=South+Korea&reqdb.zip=00000&reqdb.magic=1&reqdb.wmo=47156").get();
                Element table = doc.getElementById("obsTable");
                Elements trs = table.getElementsByTag("tr");
                String month = currentMonth < 10 ? "0" + currentMonth : currentMonth + "";
                int dayInMonth = trs.size() - 2;
                // Rows 0 and 1 carry no day data, so day d is read from row d + 1.
                for (int d = 1; d <= dayInMonth; d++)
                {
                    Elements tds = trs.get(d + 1).getElementsByTag("td");
                    String day = tds.get(0).text().length() < 2 ? "0" + tds.get(0).text() : tds.get(0).text();
                    String data = currentYear + "-" + month + "-" + day + ";";
                    // Every cell between the day cell and the last one is copied in order, and the
                    // last cell, the events, goes on without a trailing separator, so a line reads
                    // date;cell1;...;cellN;events.
                    for (int i = 1; i < tds.size() - 1; i++)
                    {
                        data += tds.get(i).text() + ";";
                    }
                    String event = tds.get(tds.size() - 1).text().replace(" , ", "&");
                    data += event;
                    System.out.println(data);
                    bw.write(data);
                    bw.newLine();
                }
                Thread.sleep(3000);
                
                // Move on to the next month
                currentMonth += 1;
                if (currentMonth == 13)
                {
                    currentMonth = 1;
                    currentYear += 1;
                }
            }
        } 
        catch (Exception e)
        {
            // Any failure stops the crawl, and the lines already written stay in the file that
            // try-with-resources closes.
            e.printStackTrace();
        }
    }
}
