package ca.syberia.util.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File operations.
 */
public final class FileHelper
{
  private FileHelper() {}


  /**
   * Copies a file, replacing dest if it exists.
   *
   * @param dest the path of the copy (not its directory)
   */
  public static void copyFile(File src, File dest) throws IOException
  {
    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }


  /**
   * Moves a file, replacing dest if it exists: renames it if possible, otherwise copies it and
   * deletes the source. The moved file is dated now, as the file that took its place at this time
   * (so a start-up cache written before a recovery counts as older than the recovered files).
   *
   * @param dest the new path of the file (not its directory)
   */
  public static void moveFile(File src, File dest) throws IOException
  {
    Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    dest.setLastModified(System.currentTimeMillis());
  }


  /**
   * Deletes a file, or a directory with everything in it. Best effort: failures are ignored.
   *
   * @return true if nothing remains at the path
   */
  public static boolean deleteFile(File file)
  {
    if (file == null)
      return true;
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
    {
      File[] children = file.listFiles();
      if (children != null)
      {
        for (File child : children)
          deleteFile(child);
      }
    }
    file.delete();
    return !file.exists() && !Files.isSymbolicLink(file.toPath());
  }
}
