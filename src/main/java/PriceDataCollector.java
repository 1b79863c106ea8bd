/*
 * Runs one price crawler per market name on a fixed pool of two threads and blocks until every
 * crawler ends; each crawler gets a storage file named after its market and the shared backup
 * folder.
 */
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This program is used to get the prices from the local markets.
 */
public class PriceDataCollector 
{
    public static String[] markets = { "Seobu-Gwangju", "By-Busan" };
    public static String pathFolder = "/home/hduser/data/price/";
    public static String backupPathFolder = "/home/hduser/data/price/backup/";
    
    public static void main(String[] args) 
    {
        // We have 2 crawler in total
        int numberOfCPUsCore = 2;
        ExecutorService eservice = Executors.newFixedThreadPool(numberOfCPUsCore);
        
        for (final String mk:markets)
        {
            eservice.submit(new Runnable() 
            {
                @Override
                public void run() 
                {
                    crawlData(mk);
                }
            });
        }
        // shutdown takes no new tasks but lets the submitted crawls run, and awaitTermination then
        // waits with no practical limit.
        eservice.shutdown();

        try 
        {
            eservice.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } 
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Picks the crawler by exact market name, so Seobu-Gwangju writes to pathFolder +
     * Seobu-Gwangju.txt; an unknown name does nothing.
     */
    public static void crawlData(String marketName)
    {
        switch(marketName)
        {
            case "Seobu-Gwangju":
                SeobuGwangjuPrice sb = new SeobuGwangjuPrice();
                sb.crawlData(pathFolder + marketName + ".txt", backupPathFolder);
                break;
                
            case "By-Busan":
                ByBusanPrice by = new ByBusanPrice();
                by.crawlData(pathFolder + marketName + ".txt", backupPathFolder);
                break;
        }
    }
}
