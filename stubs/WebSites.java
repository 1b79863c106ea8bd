/*
 * Stand-in for the four web sites that the crawlers read and that this machine can't reach:
 * www.wunderground.com (https), seobu-market.gwangju.go.kr, bymarket2.busan.go.kr and
 * www.eomgung-market.busan.kr (http). Not the real sites: it builds each page that the crawlers
 * parse from the files of a data folder, read again at every request. Anything else gets 404.
 *
 *   java stubs/WebSites.java [DATA_FOLDER]      (default stubs/data; ports 80 and 443)
 *
 * A crawler's JVM reaches it through stubs/jvm.args (hosts file and truststore). The https certificate
 * is self-signed, made by keytool into stubs/keystore.p12 when that file is absent.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebSites {
    static final String KEYSTORE = "stubs/keystore.p12", PASSWORD = "changeit";
    static final Pattern HISTORY = Pattern.compile("/history/airport/(\\w+)/(\\d+)/(\\d+)/(\\d+)/(Monthly|Daily)History\\.html");
    static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    static final int PAGE_SIZE = 10;
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args.length > 0 ? args[0] : "stubs/data");
        if (!Files.exists(Paths.get(KEYSTORE))) {
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            new ProcessBuilder(keytool, "-genkeypair", "-alias", "wunderground", "-keyalg", "RSA",
                    "-dname", "CN=www.wunderground.com", "-ext", "SAN=dns:www.wunderground.com", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", PASSWORD).inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Binds only the loopback address, so unlike the public sites it answers requests from
        // this machine alone.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        for (HttpServer server : List.of(HttpServer.create(new InetSocketAddress(loopback, 80), 0), https)) {
            server.createContext("/", WebSites::handle);
            server.start();
        }
        System.out.println("Web sites' stand-in: serving " + data.toAbsolutePath() + " on ports 80 and 443");
    }

    static void handle(HttpExchange exchange) throws IOException {
        // A single server stands for all four sites, so pages are chosen by the Host header and
        // path. The public sites are separate servers.
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }

        String page = null;
        Matcher history = HISTORY.matcher(path);
        if (host.equals("www.wunderground.com") && history.matches()) {
            int year = Integer.parseInt(history.group(2)), month = Integer.parseInt(history.group(3));
            page = history.group(5).equals("Monthly") ? monthly(history.group(1), YearMonth.of(year, month))
                    : daily(history.group(1), LocalDate.of(year, month, Integer.parseInt(history.group(4))));
        } else if (host.equals("seobu-market.gwangju.go.kr") && path.equals("/sub3/sub_3_1_1.asp"))
            page = seobu(query);
        else if (host.equals("bymarket2.busan.go.kr") && path.equals("/bymarket_busan_go_kr/realtime_iframe.asp")) {
            String[] date = query.get("sel_date").split("-");
            page = busan("bymarket.txt", dateOf(date[0], date[1], date[2]), query, "<tr><td>There is no data.</td></tr>");
        } else if (host.equals("www.eomgung-market.busan.kr") && path.equals("/egmarket_busan_go_kr/realtime_iframe.asp"))
            page = busan("eomgung.txt", dateOf(query.get("yy"), query.get("mm"), query.get("dd")), query, "");

        byte[] body = (page == null ? "Not found" : "<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** wunderground/ICAO.txt: a day a line, date;18 values;events. A row a day of the month, up to today. */
    static String monthly(String icao, YearMonth month) throws IOException {
        Map<String, String[]> days = new HashMap<>();
        for (String line : lines("wunderground/" + icao + ".txt")) {
            String[] cells = line.split(";", -1);
            days.put(cells[0], cells);
        }
        StringBuilder table = new StringBuilder("<table id=\"obsTable\"><thead><tr><th>" + month.getYear() + "</th>");
        for (String name : new String[] {"Temp.", "Dew Point", "Humidity", "Sea Level Press.", "Visibility", "Wind"})
            table.append("<th colspan=\"3\">").append(name).append("</th>");
        table.append("<th>Events</th></tr><tr><th>").append(month.getMonthValue()).append("</th>");
        table.append("<th>high</th><th>avg</th><th>low</th>".repeat(5)).append("<th>high</th><th>avg</th><th>gust</th><th></th></tr></thead>");

        LocalDate today = LocalDate.now();
        int lastDay = month.isAfter(YearMonth.from(today)) ? 0
                : month.equals(YearMonth.from(today)) ? today.getDayOfMonth() : month.lengthOfMonth();
        for (int day = 1; day <= lastDay; day++) {
            String[] cells = days.get(month.atDay(day).toString());
            table.append("<tr><td>").append(day).append("</td>");
            for (int i = 1; i <= 18; i++)
                table.append("<td>").append(cells == null ? "-" : escape(cells[i])).append("</td>");
            table.append("<td>").append(cells == null || cells.length < 20 ? "" : escape(cells[19])).append("</td></tr>");
        }
        return table.append("</table>").toString();
    }

    /** wunderground/ICAO-hourly.txt: a header line, then date;time;values. The date's observations, oldest first. */
    static String daily(String icao, LocalDate date) throws IOException {
        List<String> lines = lines("wunderground/" + icao + "-hourly.txt");
        StringBuilder table = new StringBuilder("<table id=\"obsTable\"><tr>");
        for (String name : lines.isEmpty() ? new String[0] : lines.get(0).split(";", -1))
            table.append("<th>").append(escape(name)).append("</th>");
        table.append("</tr>");

        List<String[]> observations = new ArrayList<>();
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] cells = line.split(";", -1);
            if (cells[0].equals(date.toString()))
                observations.add(cells);
        }
        observations.sort(Comparator.comparing(cells -> LocalTime.parse(cells[1], CLOCK)));
        for (String[] cells : observations) {
            table.append("<tr>");
            for (int i = 1; i < cells.length; i++)
                table.append("<td>").append(NUMBER.matcher(cells[i]).matches()
                        ? "<span class=\"wx-data\"><span class=\"wx-value\">" + cells[i] + "</span></span>" : escape(cells[i])).append("</td>");
            table.append("</tr>");
        }
        return table.append("</table>").toString();
    }

    /** seobu.txt: date-time;LARGE;MID;six columns. 7 li a record, of the date (and category) asked for. */
    static String seobu(Map<String, String> query) throws IOException {
        String date = dateOf(query.get("yy"), query.get("mm"), query.get("dd"));
        List<String[]> records = new ArrayList<>();
        for (String line : lines("seobu.txt")) {
            String[] cells = line.split(";", -1);
            if (cells[0].startsWith(date) && isAsked(query.get("large"), cells[1]) && isAsked(query.get("mid"), cells[2]))
                records.add(cells);
        }
        StringBuilder list = new StringBuilder("<div id=\"real_board_list\"><ul>");
        for (String[] cells : page(records, query))
            for (int n = 1; n <= 7; n++) {
                String text = escape(cells[n == 1 ? 0 : n + 1]);
                list.append("<li class=\"lo_list").append(n).append("\">")
                        .append(n == 6 ? "<font color=\"blue\">" + text + "</font>" : text).append("</li>");
            }
        return list.append("</ul></div>").toString();
    }

    /** bymarket.txt, eomgung.txt: date-time;columns. A header row, then a row a record of the date (or noData). */
    static String busan(String file, String date, Map<String, String> query, String noData) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : lines(file))
            if (line.startsWith(date))
                records.add(line.split(";", -1));
        List<String[]> page = page(records, query);
        StringBuilder table = new StringBuilder("<table class=\"basic\"><tr><th>Time</th><th>Record</th></tr>");
        if (page.isEmpty())
            table.append(noData);
        for (String[] cells : page) {
            table.append("<tr>");
            for (String cell : cells)
                table.append("<td>").append(escape(cell)).append("</td>");
            table.append("</tr>");
        }
        return table.append("</table>").toString();
    }

    /** Newest first, PAGE_SIZE a page; past the last page, none. */
    static List<String[]> page(List<String[]> records, Map<String, String> query) {
        records.sort(Comparator.comparing((String[] cells) -> cells[0]).reversed());
        int first = (Integer.parseInt(query.get("page_num")) - 1) * PAGE_SIZE;
        return first >= records.size() ? List.of() : records.subList(first, Math.min(first + PAGE_SIZE, records.size()));
    }

    static boolean isAsked(String asked, String value) {
        return asked == null || asked.isEmpty() || asked.equals(value);
    }

    static String dateOf(String year, String month, String day) {
        return LocalDate.of(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day)).toString();
    }

    static List<String> lines(String file) throws IOException {
        Path path = data.resolve(file);
        List<String> lines = new ArrayList<>();
        if (Files.exists(path))
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8))
                if (!line.isBlank())
                    lines.add(line);
        return lines;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
