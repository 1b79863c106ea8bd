import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The price crawlers of the Seobu (Gwangju), By and Eomgung (Busan) markets, against the web sites' stand-in. */
public class MarketsTest {
    /**
     * Rows have the form date-time;LARGE;MID;six columns. The third row has category 99 and the
     * fourth row is dated the next day, and the crawler test expects neither of them in its
     * output.
     */
    static final String[] SEOBU_2016_06_27 = {
            "2016-06-27 05:10:12;03;01;cabbage;spring;Haenam;10kg;8500;20",
            "2016-06-27 05:12:40;05;02;onion;red;Muan;20kg;12000;35",
            "2016-06-27 05:15:03;99;01;watermelon;honey;Gochang;8kg;15000;12",
            "2016-06-28 05:01:00;03;01;cabbage;spring;Haenam;10kg;8800;10" };

    /** PriceDataCollector's crawlers of both markets, started as its main starts them, their files deleted first. */
    static List<Thread> startPriceCrawlers() throws Exception {
        // Mirrors how PriceDataCollector's main starts its crawlers: one thread per entry of
        // markets, each running crawlData. Old output is deleted first, so awaitLines only sees
        // lines that this run wrote.
        List<Thread> crawlers = new ArrayList<>();
        for (String market : PriceDataCollector.markets) {
            Files.deleteIfExists(Paths.get(PriceDataCollector.pathFolder + market + ".txt"));
            crawlers.add(new Thread(() -> PriceDataCollector.crawlData(market)));
            crawlers.get(crawlers.size() - 1).start();
        }
        return crawlers;
    }

    @Test
    public void priceDataCollectorSavesTodaysNewRecordsOfBothMarketsWithABackup() throws Exception {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String now = LocalDateTime.now().format(format);
        String before = LocalDateTime.now().minusMinutes(10).format(format);
        // Each site gets one record from now and one from ten minutes earlier. Only the new one is
        // expected, because the earlier record lies before the crawler's starting point, about two
        // minutes before its start.
        StandIn.write("seobu.txt", before + ";03;01;radish;spring;Muan;18kg;7000;3",
                now + ";03;01;cabbage;spring;Haenam;10kg;9100;14");
        StandIn.write("bymarket.txt", now + ";potato;Sumi;Andong;20kg;A;23000",
                before + ";onion;red;Changnyeong;20kg;B;15000");

        long start = System.currentTimeMillis();
        List<Thread> crawlers = startPriceCrawlers();
        try {
            // The Seobu line is expected without its LARGE and MID columns (03;01), while the
            // Busan line stays as served.
            String seobu = now + ";cabbage;spring;Haenam;10kg;9100;14", busan = now + ";potato;Sumi;Andong;20kg;A;23000";
            assertEquals(List.of(seobu), StandIn.awaitLines(Paths.get(PriceDataCollector.pathFolder + "Seobu-Gwangju.txt")));
            assertEquals(List.of(busan), StandIn.awaitLines(Paths.get(PriceDataCollector.pathFolder + "By-Busan.txt")));
            // Only a backup whose timestamp in its name is at least start counts, so backups left
            // by earlier runs are ignored.
            assertEquals(List.of(seobu), StandIn.awaitBackup(PriceDataCollector.backupPathFolder, "Seobu-Gwangju", start));
            assertEquals(List.of(busan), StandIn.awaitBackup(PriceDataCollector.backupPathFolder, "By-Busan", start));
        } finally {
            // The crawlers keep running between updates, so they are stopped by interrupting them
            // whether or not the assertions passed.
            crawlers.forEach(Thread::interrupt);
        }
    }

    @Test
    public void busanEgWritesTheEomgungRecordsOf20160627PageByPage() throws Exception {
        List<String> records = new ArrayList<>();
        for (int minute = 10; minute < 22; minute++)
            records.add("2016-06-27 05:" + minute + ":00;cabbage;spring;Miryang;10kg;A;" + (7000 + minute));
        List<String> lines = new ArrayList<>(records);
        // This record is for the next day and must not appear, because the Eomgung page filters by
        // date.
        lines.add("2016-06-28 05:00:00;radish;spring;Gangseo;18kg;A;9200");
        StandIn.write("eomgung.txt", lines.toArray(new String[0]));
        Files.deleteIfExists(Paths.get("Busan_Eomgung_Market.txt"));

        // BusanEg's work runs in MultiThread2 threads, and printed waits for them to finish before
        // the file is read.
        StandIn.printed(() -> BusanEg.main(new String[0]), MultiThread2.class);

        Collections.reverse(records); // newest first, as the market lists them
        assertEquals(records, Files.readAllLines(Paths.get("Busan_Eomgung_Market.txt")));
    }

    @Test
    public void gwangjuSeobuPrintsTheNumberOfPagesOfTheListing() throws Exception {
        List<String> records = new ArrayList<>();
        // With ten records a page, 25 records make pages of 10, 10 and 5, so three pages.
        for (int minute = 10; minute < 35; minute++) // 25 records, 3 pages of the stand-in
            records.add("2016-06-27 05:" + minute + ":00;03;01;cabbage;spring;Haenam;10kg;8500;20");
        StandIn.write("seobu.txt", records.toArray(new String[0]));

        String printed = StandIn.printed(() -> GwangjuSeobu.main(new String[0]), null);

        // The leading line separator makes the check match a line that is exactly "3", so a line
        // such as "13" would not pass.
        assertTrue(printed, printed.endsWith(System.lineSeparator() + "3" + System.lineSeparator()));
    }

    @Test
    public void gwangjuSeobuMarketWritesTheRecordsOfMultiThread1sCategoriesOnly() throws Exception {
        StandIn.write("seobu.txt", SEOBU_2016_06_27);
        Path output = Paths.get("Gwangju_Seobu_Market.txt");
        Files.deleteIfExists(output);

        StandIn.printed(() -> GwangjuSeobuMarket.main(new String[0]), MultiThread1.class);

        // Compared as a set because the order in which the MultiThread1 threads write their lines
        // is not fixed.
        assertEquals(Set.of("2016-06-27 05:10:12;cabbage;spring;Haenam;10kg;8500;20",
                "2016-06-27 05:12:40;onion;red;Muan;20kg;12000;35"), new HashSet<>(Files.readAllLines(output)));
    }

    /**
     * A crawler that kept retrying a failed request would hang. The two-minute timeout turns that
     * into a failure.
     */
    @Test(timeout = 120000)
    public void crawlersGiveUpAPageRequestThatFailsInsteadOfRepeatingItForever() throws Exception {
        // Each data file becomes a folder, so every page request to the three sites fails until a
        // test writes the file again.
        for (String market : new String[] { "seobu.txt", "bymarket.txt", "eomgung.txt" })
            StandIn.fail(market);
        // GwangjuSeobu is expected to throw, while the other two are expected to finish and report
        // zero records.
        assertThrows(UncheckedIOException.class, () -> GwangjuSeobu.main(new String[0]));
        assertTrue(StandIn.printed(() -> BusanEg.main(new String[0]), MultiThread2.class).contains("Records: 0"));
        assertTrue(StandIn.printed(() -> GwangjuSeobuMarket.main(new String[0]), MultiThread1.class).contains("Records: 0"));

        long start = System.currentTimeMillis();
        String printed = StandIn.printed(() -> {
            List<Thread> crawlers = startPriceCrawlers();
            Thread.sleep(5000); // one update, then they sleep for 2 minutes
            for (Thread crawler : crawlers) {
                crawler.interrupt();
                crawler.join();
            }
        }, null);
        // Each goes on from the same last item (2 minutes before its start), so the next update loses nothing
        Matcher lastItem = Pattern.compile("(Gwangju|Busan): The last item is (updated at )?(.*)").matcher(printed);
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
        for (int market = 0; market < 2; market++) {
            assertTrue(printed, lastItem.find());
            // Each of the two markets must report a last item more than a minute before start. A
            // failed update that moved the item forward to the present would break this.
            assertTrue(lastItem.group(), format.parse(lastItem.group(3)).getTime() < start - 60000);
        }
    }
}
