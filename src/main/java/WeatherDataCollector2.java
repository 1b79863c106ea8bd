/*
 * Runs as a thread that, once an hour, fetches one day's observation table for an airport code
 * from a weather history web page and turns its rows into semicolon-separated records for a
 * per-city text file. run() walks the table rows and collects records newer than lastUpdated into
 * newItems, stopping at the first row at or before that time. SaveData() then writes newItems, and
 * a backup helper receives the data file path, a timestamped backup path and whether anything new
 * arrived. newItems and lastUpdated are instance state shared across passes and with SaveData().
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

class WeatherDataCollector2 extends Thread {
	String code,city,stateName;
	String pathFolder="/home/hduser/data/weather";
	String backupPathFolder="/home/hduser/data/weather/backup";
	/**
	 * Starts at construction time, so the first pass keeps only rows later than that moment.
	 */
	Date lastUpdated =new Date();
	
	/**
	 * run() replaces these defaults with today's date before the first request.
	 */
	int currentYear=2006,currentMonth=0,currentDay=1;
	int countOK=0,countFail=0;
	
	/**
	 * Records found in the current pass; a new set is made each loop, and duplicate rows collapse
	 * into one entry.
	 */
	HashSet<String> newItems=new HashSet<String>();
	
	public WeatherDataCollector2(){
		
	}
	
	public WeatherDataCollector2(String code,String city,String stateName){
		this.code=code;
		this.city=city;
		this.stateName=stateName;
	}
	
	public void run(){
		try{
			Date dtCurrent = new Date();
			Calendar calendar = new GregorianCalendar();
			calendar.setTime(dtCurrent);
			
			currentYear=calendar.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so March gives 2 and becomes 3 here.
			currentMonth=calendar.get(Calendar.MONTH) + 1;
			currentDay=calendar.get(Calendar.DAY_OF_MONTH);
			
			while(true){
				newItems=new HashSet<String>();
				// Takes the previous pass's newest time before the loop reassigns lastUpdated, so
				// the cutoff compares against the earlier pass.
				long lastTime=lastUpdated.getTime();
				try {
					Document doc = Jsoup.connect(
						"https://www.wunderground.com/history/airport/"+code+"/"+currentYear+"/"+currentMonth+"/"+currentDay+"/DailyHistory.html?req_city="+city+"&req_state=&req_statename="+stateName+"&reqdb.zip=00000&reqdb.magic=1&reqdb.wmo=47156")
							.get();
					Element table=doc.getElementById("obsTable");
					Elements trs=table.getElementsByTag("tr");
					
					// Zero-pads the month, e.g. 7 becomes "07", so the time string fits
					// yyyy-MM-dd.
					String month = currentMonth < 10 ?"0"+currentMonth:currentMonth+"";
					String day = currentDay < 10 ?"0"+currentDay:currentDay+"";
					// Row 0 holds the header, so data rows are 1 to size-1, walked from the bottom
					// row up.
					int hourInDay=trs.size()-1;
					boolean isAssigned=false;
					for(int d=hourInDay;d>=1;d--){
						Elements tds=trs.get(d).getElementsByTag("td");
						String hour=tds.get(0).text();
						// A seven-character time such as "1:00 PM" becomes "01:00 PM" to fit the
						// hh:mm aaa pattern.
						if (hour.length()==7) hour = "0"+ hour;
						
						// Only rows on the hour or half hour become records.
						if(hour.contains(":00") || hour.contains(":30")){
							Elements head=trs.get(0).getElementsByTag("th");
							// The header decides the column layout: when the third heading is not
							// Dew Point, an extra column comes first and every later index shifts
							// right by one, e.g. dew point at 3 instead of 2, events at 11 instead
							// of 10.
							if (!head.get(2).text().contains("Dew Point" )){
								// The value is the second span in the cell; a cell with no span
								// becomes "-".
								String temp=tds.get(1).getElementsByTag("span").size()==0?"-":tds.get(1).getElementsByTag("span").get(1).text();
								String dewPoint=tds.get(3).getElementsByTag("span").size()==0?"-":tds.get(3).getElementsByTag("span").get(1).text();
								// Keeps the text before the percent sign, e.g. "75%" gives "75".
								String humidity=tds.get(4).text().split("%")[0];	
								String pressure=tds.get(5).getElementsByTag("span").size()==0?"-":tds.get(5).getElementsByTag("span").get(1).text();
								String visibility=tds.get(6).getElementsByTag("span").size()==0?"-":tds.get(6).getElementsByTag("span").get(1).text();
								String windDir=tds.get(7).text();
								String windSpeed=tds.get(8).getElementsByTag("span").size()==0?"-":tds.get(8).getElementsByTag("span").get(1).text();
								String gustSpeed=tds.get(9).getElementsByTag("span").size()==0?"-":tds.get(9).getElementsByTag("span").get(1).text();
								
								String event=tds.get(11).text().replace(" , ", "&");
								
								String time=currentYear+"-"+month+"-"+day+" "+hour;
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm aaa");
								
								
								Date dt = format.parse(time);
								
								// The first matching row, the bottom-most one, becomes the new
								// lastUpdated.
								if(!isAssigned){
									lastUpdated=dt;
									isAssigned=true;
								}
																		
								long time2=dt.getTime();
								// Stops at the first row not newer than the last pass, leaving the
								// rows above it unread.
								if (time2 <= lastTime )  break;
								
								// A missing integer value becomes 9999 and a missing double
								// becomes 0; floats are truncated, e.g. "71.6" gives 71.
								int temp2=temp.equals("-")?9999:(int)Float.parseFloat(temp);
								int dewPoint2=dewPoint.equals("-")?9999:(int)Float.parseFloat(dewPoint);
								int humidity2=(humidity.equals("-") || humidity.equals("N/A"))?9999:(int)Float.parseFloat(humidity);
								int pressure2=pressure.equals("-")?9999:(int)Float.parseFloat(pressure);
								double visibility2=visibility.equals("-")?0:Double.parseDouble(visibility);
								double windSpeed2=windSpeed.equals("-")?0:Double.parseDouble(windSpeed);
								double gustSpeed2=gustSpeed.equals("-")?0:Double.parseDouble(gustSpeed);
								// Event text of three characters or fewer is stored as "-".
								String event2=event.length()>3?event:"-";
								
								// Record layout:
								// time;temp;dewPoint;humidity;pressure;visibility;windDir;windSpeed;gustSpeed;event.
								String item=time+";"+temp2+";"+dewPoint2+";"+humidity2+";"+pressure2+";"+visibility2+";"+windDir+";"+windSpeed2+";"+gustSpeed2+";"+event2;
								newItems.add(item);
							}
							else{
								// Same parsing as above with every column one to the left.
								String temp=tds.get(1).getElementsByTag("span").size()==0?"-":tds.get(1).getElementsByTag("span").get(1).text();
								String dewPoint=tds.get(2).getElementsByTag("span").size()==0?"-":tds.get(2).getElementsByTag("span").get(1).text();
								String humidity=tds.get(3).text().split("%")[0];	
								String pressure=tds.get(4).getElementsByTag("span").size()==0?"-":tds.get(4).getElementsByTag("span").get(1).text();
								String visibility=tds.get(5).getElementsByTag("span").size()==0?"-":tds.get(5).getElementsByTag("span").get(1).text();
								String windDir=tds.get(6).text();
								String windSpeed=tds.get(7).getElementsByTag("span").size()==0?"-":tds.get(7).getElementsByTag("span").get(1).text();
								String gustSpeed=tds.get(8).getElementsByTag("span").size()==0?"-":tds.get(8).getElementsByTag("span").get(1).text();
								
								String event=tds.get(10).text().replace(" , ", "&");
								
								String time=currentYear+"-"+month+"-"+day+" "+hour;
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm aaa");
								Date dt = format.parse(time);
								
								if(!isAssigned){
									lastUpdated=dt;
									isAssigned=true;
								}
																	
								long time2=dt.getTime();
								if (time2 <= lastTime)  break;
								
								int temp2=temp.equals("-")?9999:(int)Float.parseFloat(temp);
								int dewPoint2=dewPoint.equals("-")?9999:(int)Float.parseFloat(dewPoint);
								int humidity2=(humidity.equals("-") || humidity.equals("N/A"))?9999:(int)Float.parseFloat(humidity);
								int pressure2=pressure.equals("-")?9999:(int)Float.parseFloat(pressure);
								double visibility2=visibility.equals("-")?0:Double.parseDouble(visibility);
								double windSpeed2=windSpeed.equals("-")?0:Double.parseDouble(windSpeed);
								double gustSpeed2=gustSpeed.equals("-")?0:Double.parseDouble(gustSpeed);
								String event2=event.length()>3?event:"-";
								
								String item=time+";"+temp2+";"+dewPoint2+";"+humidity2+";"+pressure2+";"+visibility2+";"+windDir+";"+windSpeed2+";"+gustSpeed2+";"+event2;
								newItems.add(item);
							}
						}				
					}
				}
				catch(Exception ex){	
					ex.printStackTrace();
				}
				
				// Runs even after a failed request, writing whatever rows were collected before
				// the failure.
				SaveData();
				// The last argument is true only when this pass found new records.
				Ultility.backupData(pathFolder+"/"+city+".txt", backupPathFolder+"/"+city+"_"+(new Date().getTime())+".txt", (newItems.size()>0));
				System.out.println("Inserted "+newItems.size()+" record(s)!");
				System.out.println(city+": The weather data is up-to-date " + new Date());
				System.out.println(city+": The last item is updated at " + lastUpdated);
				// Sleeps one hour, 3,600,000 milliseconds.
				Thread.sleep(1 * 60 * 60 * 1000);
				
				// Recomputes the date so that after midnight the next request asks for the new
				// day.
				dtCurrent = new Date();
				calendar = new GregorianCalendar();
				calendar.setTime(dtCurrent);
				currentYear=calendar.get(Calendar.YEAR);
				currentMonth=calendar.get(Calendar.MONTH) + 1;
				currentDay=calendar.get(Calendar.DAY_OF_MONTH);
			}		
		}catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Does nothing when newItems is empty; otherwise FileWriter without an append flag replaces
	 * the file's contents with this pass's records.
	 */
	public void SaveData(){
		if(newItems.size()>0){
			FileWriter fw = null;
			try {				
				fw = new FileWriter(pathFolder+"/"+city+".txt");
				BufferedWriter bw = new BufferedWriter(fw);
				
				for(String item:newItems){
					bw.write(item);
					bw.newLine();
				}
				
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
