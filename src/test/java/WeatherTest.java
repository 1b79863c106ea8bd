import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The weather collectors of Wunderground's hourly and daily history, against the web sites' stand-in. */
public class WeatherTest {
    static final String HEADER = "Time;Temp.;Dew Point;Humidity;Pressure;Visibility;Wind Dir;Wind Speed;Gust Speed;Precip;Events";
    /**
     * Computed once when the class loads, so the data files and the expected ids and times all use
     * the same date.
     */
    static final String TODAY = LocalDate.now().toString();
    /**
     * Traced against the first test: 12:00 AM gives hour 00, 12:00 PM gives hour 12 and 1:00 PM
     * gives 13. Temperature 7.5 is expected as 7, 81% as 81, N/A as 9999, and "Rain , Fog" as
     * Rain&Fog. The 1:30 PM row is not on the hour and is left out.
     */
    static final String[] HOURLY = { HEADER,
            TODAY + ";12:00 AM;-1.0;-4.0;81%;1021;10.0;North;7.4;-;N/A;",
            TODAY + ";12:00 PM;6.0;-2.0;65%;1019;10.0;West;14.8;25.9;N/A;Rain , Fog",
            TODAY + ";1:00 PM;7.5;-;N/A;1018;-;WNW;11.1;-;N/A;",
            TODAY + ";1:30 PM;7.0;-1.0;60%;1018;10.0;West;9.3;-;N/A;" };
    static final String[] RKJB_JANUARY_FEBRUARY_2016 = {
            "2016-01-30;8;3;-2;1;-3;-8;87;64;41;1029;1026;1023;10.0;9.0;5.0;19;6;-;Rain , Fog",
            "2016-01-31;10;5;1;4;0;-4;N/A;71;-;1024;1021;1018;10.0;8.5;3.0;26;9;37;",
            "2016-02-02;6;2;-1;-;-;-;70;55;40;1025;1023;1021;10.0;10.0;10.0;15;5;-;",
            "2016-02-03;7;3;0;-2;-4;-6;75;60;45;1026;1024;1022;10.0;10.0;10.0;12;4;-;Snow" };

    /** As if started just before today began, so that all of today's observations are new to it. */
    static Date beforeToday() {
        // The last millisecond of yesterday, so every observation dated today counts as newer.
        return new Date(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
    }

    static Set<String> hourlyCollected(String areaCode, String city) throws Exception {
        Path output = Files.createTempDirectory("realtime");
        // lastUpdated must be set before start, or the thread could read its own starting value
        // first.
        WeatherDataCollector collector = new WeatherDataCollector(areaCode, output.toString());
        collector.lastUpdated = beforeToday();
        collector.start();
        try {
            return new HashSet<>(StandIn.awaitLines(output.resolve(city + ".txt")));
        } finally {
            collector.interrupt();
        }
    }

    @Test
    public void hourlyWeatherCollectorSavesTodaysObservationsOnTheHourIntoItsOutputFolder() throws Exception {
        StandIn.write("wunderground/RKJB-hourly.txt", HOURLY);
        // Each expected id is the area code, then the date without dashes, then the hour in
        // 24-hour form.
        String id = "105" + TODAY.replace("-", "");

        assertEquals(Set.of(id + "00,105," + TODAY + " 12:00 AM,-1,81,-", id + "12,105," + TODAY + " 12:00 PM,6,65,Rain&Fog",
                id + "13,105," + TODAY + " 01:00 PM,7,9999,-"), hourlyCollected("105", "Gwangju"));
    }

    @Test
    public void hourlyWeatherCollectorReadsTheLayoutWithOneMoreColumnAfterTemp() throws Exception {
        // Humidity 55% sits one column further right than in HOURLY. A reader using the old
        // positions would take the dew point -3.0 instead of 55.
        StandIn.write("wunderground/RKPK-hourly.txt", HEADER.replace("Temp.;", "Temp.;Windchill;"),
                TODAY + ";3:00 PM;5.0;1.2;-3.0;55%;1020;10.0;North;18.5;-;N/A;Snow");

        assertEquals(Set.of("101" + TODAY.replace("-", "") + "15,101," + TODAY + " 03:00 PM,5,55,Snow"),
                hourlyCollected("101", "Busan"));
    }

    @Test
    public void hourlyWeatherCollector2SavesTodaysObservationsOfGwangjuAndBusanWithABackup() throws Exception {
        // WeatherDataCollector2 is expected to keep every observation, including 1:30 PM,
        // separated by semicolons. Here '-' in dew point becomes 9999 but becomes 0.0 in
        // visibility and gust, and precipitation is dropped.
        Set<String> expected = Set.of(TODAY + " 12:00 AM;-1;-4;81;1021;10.0;North;7.4;0.0;-",
                TODAY + " 12:00 PM;6;-2;65;1019;10.0;West;14.8;25.9;Rain&Fog",
                TODAY + " 01:00 PM;7;9999;9999;1018;0.0;WNW;11.1;0.0;-",
                TODAY + " 01:30 PM;7;-1;60;1018;10.0;West;9.3;0.0;-");
        long start = System.currentTimeMillis();
        String[][] airports = { { "RKJB", "Gwangju" }, { "RKPK", "Busan" } };
        WeatherDataCollector2[] collectors = new WeatherDataCollector2[airports.length];
        for (int i = 0; i < airports.length; i++) {
            StandIn.write("wunderground/" + airports[i][0] + "-hourly.txt", HOURLY);
            // Fixed output paths are deleted first, so awaitLines sees only this run's lines. Both
            // cities share the HOURLY data and expect the same set.
            Files.deleteIfExists(Paths.get("/home/hduser/data/weather/" + airports[i][1] + ".txt"));
            collectors[i] = new WeatherDataCollector2(airports[i][0], airports[i][1], "South+Korea");
            collectors[i].lastUpdated = beforeToday();
            collectors[i].start();
        }
        try {
            for (String[] airport : airports) {
                assertEquals(expected, new HashSet<>(StandIn.awaitLines(Paths.get("/home/hduser/data/weather/" + airport[1] + ".txt"))));
                assertEquals(expected, new HashSet<>(StandIn.awaitBackup("/home/hduser/data/weather/backup", airport[1], start)));
            }
        } finally {
            for (WeatherDataCollector2 collector : collectors)
                collector.interrupt();
        }
    }

    @Test
    public void historicalWeatherCollectorWritesTheDaysFromStartToEndInsideAMonth() throws Exception {
        StandIn.write("wunderground/RKJB.txt", RKJB_JANUARY_FEBRUARY_2016);
        Path output = Files.createTempDirectory("history");

        // The range crosses from January into February, so two monthly pages are needed. The
        // expected lines keep only the temperature values (8,3,-2) and humidity values (87,64,41)
        // of each day, and keep N/A and '-' as they are.
        StandIn.printed(() -> HistoricalWeatherCollector.main(new String[] { "105", "2016-01-30", "2016-02-02", output.toString() }),
                MultiThreading.class);

        assertEquals(List.of("10520160130,105,2016-01-30,8,3,-2,87,64,41,Rain&Fog",
                "10520160131,105,2016-01-31,10,5,1,N/A,71,-,",
                "10520160201,105,2016-02-01,-,-,-,-,-,-,",
                "10520160202,105,2016-02-02,6,2,-1,70,55,40,"),
                Files.readAllLines(output.resolve("105-20160130-20160202.csv")));
    }

    @Test
    public void collectorsRefuseMissingArgumentsAndAnEndAfterToday() throws Exception {
        String tomorrow = LocalDate.now().plusDays(1).toString(), output = Files.createTempDirectory("history").toString();

        // Each expected message is the whole output, since printed is trimmed and compared
        // exactly.
        assertEquals("Area code and directory of output data are required!",
                StandIn.printed(() -> HourlyWeatherCollector.main(new String[] { "105" }), null).trim());
        assertEquals("Four parameters are required!",
                StandIn.printed(() -> HistoricalWeatherCollector.main(new String[] { "105", "2016-01-01", "2016-01-31" }), null).trim());
        // This end date is tomorrow, so it is refused even though the months before it could be
        // served.
        assertEquals("The end date should be before today!", StandIn.printed(() -> HistoricalWeatherCollector.main(
                new String[] { "105", "2016-01-01", tomorrow, output }), MultiThreading.class).trim());
    }

    @Test
    public void historicalWeatherCollector2WritesGwangjusDaysOf2016() throws Exception {
        StandIn.write("wunderground/RKJB.txt", RKJB_JANUARY_FEBRUARY_2016);

        // 2016 is a leap year, so one line per day gives 366 lines. Index 29 is January 30,
        // counting from January 1 at index 0.
        StandIn.printed(() -> HistoricalWeatherCollector2.main(new String[0]), MultiThreading2.class);

        List<String> days = Files.readAllLines(Paths.get("/home/hduser/data/weather/Gwangju_Weather_Daily.txt"));
        assertEquals(366, days.size());
        assertEquals("2016-01-30;8;3;-2;1;-3;-8;87;64;41;1029;1026;1023;10.0;9.0;5.0;19;6;-;Rain&Fog", days.get(29));
        // January 31 is expected unchanged, with N/A and '-' kept, while January 30's "Rain , Fog"
        // is expected as Rain&Fog.
        assertEquals(RKJB_JANUARY_FEBRUARY_2016[1], days.get(30));
        assertEquals("2016-02-01" + ";-".repeat(18) + ";", days.get(31));
    }
}
