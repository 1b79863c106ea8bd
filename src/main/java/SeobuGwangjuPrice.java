/*
 * Polls the market's price list for today every INTERVAL minutes and keeps only records newer than
 * the last one seen. Each pass pages through the list and joins every seven list items into one
 * semicolon-separated record. It stops at the first record whose time is not later than
 * lastUpdated. The batch then goes to Ultility.saveData and Ultility.backupData, and lastUpdated
 * becomes the time of the first record on page 1, so the next pass takes only later records.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SeobuGwangjuPrice implements IPriceCollector
{
    /**
     * Holds the current pass's records; it is replaced at the start of each pass, and being a set,
     * identical records in one pass collapse into one.
     */
    private HashSet<String> newItems = new HashSet<>();
    private int INTERVAL = 2; // in minute unit

    @Override
    public void crawlData(String storagePathFile, String backupPathFolder) 
    {
        int year = 2016;
        int month = 5;
        int day = 27;
        int hour = 0;
        int minute = 0;
        int second = 0;
        Date current = new Date();
        // The first pass therefore takes only records from the two minutes before the start.
        Date lastUpdated = new Date(current.getTime() - INTERVAL * 60 * 1000); // minus 2 minutes
        
        try 
        {
            while(true)
            {
                newItems = new HashSet<>();
                Date date = new Date();
                year = date.getYear();
                month = date.getMonth();
                day = date.getDate();
                hour = date.getHours();
                minute = date.getMinutes();
                second = date.getSeconds();
                // getYear counts years since 1900 and getMonth is zero-based, so this rebuilds now
                // to whole seconds; it becomes the next lastUpdated if no record replaces it,
                // while year is then replaced by the full calendar year for the request.
                date = new Date(year, month, day, hour, minute, second);
                Calendar calendar = Calendar.getInstance();
                year = calendar.get(Calendar.YEAR);
                boolean hasNext = true;
                int page = 1;
                int count = 0;
                
                while (hasNext)
                {
                    try 
                    {
                        // month is zero-based, so month + 1 is sent; 27 May 2016 requests mm=5 and
                        // dd=27.
                        Document doc = Jsoup.connect("http://seobu-market.gwangju.go.kr/sub3/sub_3_1_1.asp?page_num=" + page + "&yy=" + year + "&mm=" + (month+1) + "&dd=" + day).get();
                        Element div = doc.getElementById("real_board_list");
                        Element ul = div.getElementsByTag("ul").first();
                        Elements lstLI = ul.getElementsByTag("li");
                        
                        if (lstLI.size() > 0) // There are data
                        {
                            String item = "";
                            for (int i = 0; i < lstLI.size(); i++)
                            {
                                // Each record spans seven items, and its first holds a timestamp
                                // such as 2016-05-27 14:03:09, read by fixed character positions
                                // into a local Date of 27 May 2016 14:03:09.
                                if (i % 7 == 0)
                                {
                                    // get time and check today records
                                    String dt = lstLI.get(i).text();
                                    int currentYear = Integer.parseInt(dt.substring(0, 4));
                                    int currentMonth = Integer.parseInt(dt.substring(5, 7)) - 1;
                                    int currentDay = Integer.parseInt(dt.substring(8, 10));
                                    int currentHour = Integer.parseInt(dt.substring(11, 13));
                                    int currentMinute = Integer.parseInt(dt.substring(14, 16));
                                    int currentSecond = Integer.parseInt(dt.substring(17, 19));
                                    Date currentDate = new Date(currentYear - 1900, currentMonth, currentDay, currentHour, currentMinute, currentSecond);

                                    // The time of the top record on the first page becomes the
                                    // next lastUpdated.
                                    if (page == 1 && i == 0)
                                        date = currentDate;

                                    // A record at or before lastUpdated ends the pass, its items
                                    // are not added and no further page is fetched.
                                    if (currentDate.getTime() - lastUpdated.getTime() <= 0)
                                    {
                                        hasNext = false;
                                        break;
                                    }
                                }

                                String tmp = lstLI.get(i).text();

                                // Cells of class lo_list6 keep only their font text.
                                if (lstLI.get(i).attr("class").equals("lo_list6"))
                                    tmp = lstLI.get(i).getElementsByTag("font").text();

                                item += tmp.trim() + ";";

                                // At the seventh item the trailing separator is cut and the record
                                // is stored, so items a to g give a;b;c;d;e;f;g.
                                if ((i + 1) % 7 == 0) // Last column
                                {
                                    item = item.substring(0, item.lastIndexOf(";"));
                                    System.out.println(item);
                                    newItems.add(item);
                                    item = "";
                                    count++;
                                }
                            }
                            page++;
                        }
                        else
                        {
                            System.out.println("Gwangju: No data in today!");
                            hasNext = false;
                        }
                    } 
                    catch(Exception e)
                    {
                        // Give up this update; the next one starts again from the same last item
                        e.printStackTrace();
                        hasNext = false;
                        newItems.clear();
                        date = lastUpdated;
                    }

                    Thread.sleep(1000); // Pause between page requests
                }
                
                // page - 1 is the number of pages that returned items.
                System.out.println("Gwangju: " + year + "-" + (month+1) + "-" + day + " & page = " + (page-1) + " ==> " + count);
                Ultility.saveData(newItems, storagePathFile);
                long timestamp = new Date().getTime(); // Get current datetime
                // The last argument tells backupData whether this pass found any new record.
                Ultility.backupData(storagePathFile, backupPathFolder + "Seobu-Gwangju_" + timestamp + ".txt", newItems.size() > 0);
                System.out.println("Gwangju: The price is up-to-date! " + new Date());

                // Update the latest time
                lastUpdated = date;
                System.out.println("Gwangju: The last item is updated at " + lastUpdated.toString());
                
                // Matches the two-minute window taken by the first pass.
                Thread.sleep(INTERVAL * 60 * 1000); // We just sleep in 2 minutes
            }

        } 
        catch (Exception e)
        {
            // Only failures outside the per-page try, such as an interrupted sleep, reach here,
            // and they end the polling.
            e.printStackTrace();
        }
    }
}
