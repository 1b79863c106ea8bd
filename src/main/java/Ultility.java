/*
 * Writes a set of strings to a storage file, one per line, and copies that file to a backup path.
 * The two static methods share no state, so a caller wanting a backup calls saveData first, then
 * backupData with a flag saying whether new items existed.
 */
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

/**
 * Saves a collector's batch of new items and keeps a copy of it in the backup folder.
 */
public class Ultility 
{
    public static void saveData(HashSet<String> newItems, String storagePathFile)
    {
        // An empty set leaves any existing storage file untouched.
        if (newItems.size() > 0)
        {
            FileWriter fw;
            try 
            {
                // FileWriter replaces any earlier file contents instead of appending.
                fw = new FileWriter(storagePathFile);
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

    public static void backupData(String storagePathFile, String backupPathFile, boolean hasNewItems)
    {
        if (hasNewItems)
        {
            try 
            {
                // With no copy options, an existing backup file makes this throw
                // FileAlreadyExistsException.
                Files.copy(Paths.get(storagePathFile), Paths.get(backupPathFile));
            } 
            catch (IOException e)
            {
                // Failures are only printed, so the caller cannot tell whether the backup
                // succeeded.
                e.printStackTrace();
            }
        }
    }
}
