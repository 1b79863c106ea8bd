/**
 * A price crawler is given a storage file path and a backup folder path.
 */
public interface IPriceCollector {
	public void crawlData(String storagePathFile, String backupPathFolder);
}
