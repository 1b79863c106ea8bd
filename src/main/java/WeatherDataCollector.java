/*
 * Polls today's hourly Wunderground observations for one station every hour and writes readings
 * newer than the previous poll to a per-city file. The constructor turns an area code into the
 * station code and city used in the request. run then loops forever: it fetches the current day's
 * page, scans rows from the bottom up, and collects on-the-hour readings until it meets one not
 * later than lastUpdated. SaveData writes each hour's batch, and the clock is read again after the
 * sleep, so the date moves on.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This program is used to get the weather data from Wunderground website for 11 cities in Korea
 */

class WeatherDataCollector extends Thread 
{
    /*
     * 101: RKPK : Busan
     * 102: RKTU : Cheongju
     * 103: RKTN : Daegu
     * 104: RKJK : Gunsan
     * 105: RKJB : Gwangju
     * 106: RKPC : Jeju
     * 107: RKSG : Pyeongtaek
     * 108: RKTP : Seosan
     * 109: RKSI : Seoul
     * 110: RKNW : Wonju
     * 111: RKNY : Yangyang
     */

    String code;
    String city;
    String stateName = "South+Korea";
    String pathFolder = "/home/hduser/data/weather";
    String backupPathFolder = "/home/hduser/data/weather/backup";

    /**
     * Starts at construction time, so the first poll takes only readings after the collector was
     * built; afterwards it holds the latest reading time seen on a page.
     */
    Date lastUpdated = new Date();
    int currentYear = 2006;
    int currentMonth = 0;
    int currentDay = 1;
    int countOK = 0;
    int countFail = 0;
    String areaCode = "106";
    String output = "/home/hduser/data/weather";
    HashMap<String, String> listAreaCode = new HashMap<String, String>();       
    /**
     * Readings of the current poll, replaced at the start of each poll and written by SaveData.
     */
    HashSet<String> newItems = new HashSet<>();

    public WeatherDataCollector()
    {

    }
    /**
     * areaCode must be one of the keys below, or get returns null and the split throws; 106 gives
     * code RKPC and city Jeju.
     */
    public WeatherDataCollector(String areaCode, String outputPath)
    {
        listAreaCode.put("101", "RKPK-Busan");
        listAreaCode.put("102", "RKTU-Cheongju");
        listAreaCode.put("103", "RKTN-Daegu");
        listAreaCode.put("104", "RKJK-Gunsan");
        listAreaCode.put("105", "RKJB-Gwangju");
        listAreaCode.put("106", "RKPC-Jeju");
        listAreaCode.put("107", "RKSG-Pyeongtaek");
        listAreaCode.put("108", "RKTP-Seosan");
        listAreaCode.put("109", "RKSI-Seoul");
        listAreaCode.put("110", "RKNW-Wonju");
        listAreaCode.put("111", "RKNY-Yangyang");
            
        this.code = listAreaCode.get(areaCode).split("-")[0];
        this.city = listAreaCode.get(areaCode).split("-")[1];
        this.areaCode = areaCode;
        this.output = outputPath;
    }
    
   @Override
   public void run() 
   {
        try 
        {
            // Get current time
            Date dtCurrent = new Date();
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(dtCurrent);
            currentYear = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, so 1 is added for the request path and the date
            // strings.
            currentMonth = calendar.get(Calendar.MONTH) + 1;
            currentDay = calendar.get(Calendar.DAY_OF_MONTH);

            while (true)
            {
                newItems = new HashSet<>();
                // lastTime is fixed before the scan because lastUpdated is overwritten during it.
                long lastTime = lastUpdated.getTime();

                try
                {
                    Document doc = Jsoup.connect("https://www.wunderground.com/history/airport/" + code + "/" + currentYear + "/" + currentMonth + "/" + currentDay + "/DailyHistory.html?req_city=" + city + "&req_state=&req_statename=" + stateName + "&reqdb.zip=00000&reqdb.magic=1&reqdb.wmo=47156").get();

                    Element table = doc.getElementById("obsTable");
                    Elements trs = table.getElementsByTag("tr");
                    String month = currentMonth < 10 ? "0" + currentMonth : currentMonth + "";
                    String day = currentDay < 10 ? "0" + currentDay : currentDay + "";
                    // Row 0 is the header, so rows hourInDay down to 1 are scanned from the bottom
                    // of the table upward.
                    int hourInDay = trs.size() - 1;
                    boolean isAssigned = false;
                    
                    for (int d = hourInDay; d >= 1; d--) 
                    {
                        Elements tds = trs.get(d).getElementsByTag("td");
                        String hour = tds.get(0).text();

                        // A one-digit hour such as 1:00 PM, seven characters, becomes 01:00 PM so
                        // the fixed positions below line up.
                        if (hour.length() == 7)
                            hour = "0" + hour;

                        // If hour is not the hour of the day
                        if (!hour.contains(":00"))
                        {
                            continue;
                        }
                        else // We gather the information
                        {
                            // The header picks the column layout: humidity and events come from
                            // cells 4 and 11 when column 2 is not Dew Point, otherwise from cells
                            // 3 and 10.
                            Elements head = trs.get(0).getElementsByTag("th");

                            // An extra column before Dew Point shifts the later columns by one
                            if (!head.get(2).text().contains("Dew Point"))
                            {
                                // Get information
                                String temp = tds.get(1).getElementsByTag("span").size() == 0?"-":tds.get(1).getElementsByTag("span").get(1).text();
                                // Temperature is the second span in cell 1, or - when the cell has
                                // no span; humidity is the text before %.
                                String humidity = tds.get(4).text().split("%")[0];
                                String event = tds.get(11).text().replace(" , ", "&");
                                String time = currentYear + "-" + month + "-" + day + " " + hour;
                                String id = time.replace("-", "");
                                // For 2016-05-27 01:00 PM, removing dashes and keeping eight
                                // characters gives 20160527.
                                id = id.substring(0, 8);

                                // Convert from 12h to 24h clock
                                String h = hour.substring(0, 2);
                                // Characters 6 and 7 hold AM or PM: 01 PM becomes 13, 12 PM stays
                                // 12 and 12 AM becomes 00, so area 106 gets id 1062016052713 for 1
                                // PM.
                                String ap = hour.substring(6, 8);
                                if (ap.equals("PM") && !h.equals("12"))
                                    h = (Integer.parseInt(h) + 12) + "";
                                else if (ap.equals("AM") && h.equals("12"))
                                    h = "00";
                                id = areaCode + id + h;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm aaa");
                                // hh with aaa reads the 12-hour text back into a local Date.
                                Date dt = format.parse(time);

                                // Only the first on-the-hour row met, the bottom one, sets
                                // lastUpdated, and it does so before the stop test below.
                                if (!isAssigned)
                                {
                                    lastUpdated = dt;
                                    isAssigned = true;
                                }

                                // The first reading not later than lastTime ends the scan and
                                // leaves the rows above it unread.
                                long time2 = dt.getTime();
                                if (time2 <= lastTime) // stop query
                                    break;

                                // 9999 marks a missing value; other values are truncated, so 23.8
                                // gives 23 and -0.5 gives 0.
                                int temp2 = temp.equals("-")?9999:(int)Float.parseFloat(temp);
                                int humidity2 = (humidity.equals("-") || humidity.equals("N/A"))?9999:(int)Float.parseFloat(humidity);
                                // Event text of three characters or fewer is written as -.
                                String event2 = event.length() > 3?event:"-";

                                // Prepare data
                                String item = id + "," + areaCode + "," + time + "," + temp2 + "," + humidity2 + "," + event2;
                                // A line reads id,areaCode,time,temp,humidity,event, for example
                                // 1062016052713,106,2016-05-27 01:00 PM,23,78,-.
                                newItems.add(item);
                            }
                            else
                            {
                                // Same steps as the branch above, with humidity and events read
                                // one cell further left.
                                String temp = tds.get(1).getElementsByTag("span").size() == 0?"-":tds.get(1).getElementsByTag("span").get(1).text();
                                String humidity = tds.get(3).text().split("%")[0];
                                String event = tds.get(10).text().replace(" , ", "&");
                                String time = currentYear + "-" + month + "-" + day + " " + hour;
                                String id = time.replace("-", "");
                                id = id.substring(0, 8);

                                // Convert from 12h to 24h clock
                                String h = hour.substring(0, 2);
                                String ap = hour.substring(6, 8);
                                if (ap.equals("PM") && !h.equals("12"))
                                    h = (Integer.parseInt(h) + 12) + "";
                                else if (ap.equals("AM") && h.equals("12"))
                                    h = "00";
                                id = areaCode + id + h;
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm aaa"); // 12h
                                Date dt = format.parse(time);

                                if (!isAssigned)
                                {
                                    lastUpdated = dt;
                                    isAssigned = true;
                                }

                                long time2 = dt.getTime();

                                if (time2 <= lastTime) // stop query
                                    break;

                                int temp2 = temp.equals("-")?9999:(int)Float.parseFloat(temp);
                                int humidity2 = (humidity.equals("-") || humidity.equals("N/A"))?9999:(int)Float.parseFloat(humidity);
                                String event2 = event.length() > 3?event:"-";

                                // Prepare data
                                String item = id + "," + areaCode + "," + time + "," + temp2 + "," + humidity2 + "," + event2;
                                newItems.add(item);
                            }
                        }
                    } // End for
                }
                catch(Exception ex)
                {
                    // A failed fetch or parse is printed, and the readings gathered so far are
                    // still saved.
                    ex.printStackTrace();
                }

                // Update data to file
                SaveData();
                System.out.println("The weather in " + city + " is updated at " + lastUpdated);
                System.out.println("Inserted " + newItems.size() + " record(s) at " + new Date());    
                // After the hour-long wait the date is read again, so after midnight the next
                // day's page is requested.
                Thread.sleep(3600 * 1000); // We check the weather once an hour

                // Update current date to keep going
                dtCurrent = new Date();
                calendar = new GregorianCalendar();
                calendar.setTime(dtCurrent);
                currentYear = calendar.get(Calendar.YEAR);
                currentMonth = calendar.get(Calendar.MONTH) + 1;
                currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            }     
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
   
   /**
    * Writes nothing for an empty batch; otherwise it replaces output/city.txt with this poll's
    * lines in HashSet order, since the writer does not append.
    */
   public void SaveData()
   {
       if (newItems.size() > 0)
       {
           FileWriter fw;
            try 
            {
                fw = new FileWriter(output + "/" + city + ".txt");
                BufferedWriter bw = new BufferedWriter (fw);
                for (String item:newItems)
                {
                    bw.write(item);
                    bw.newLine();
                }
                bw.close();  
            } 
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
       }
   }
}
