/*
 * Holds integer resource ids as static fields. Eight are raw numeric literals, and three are taken
 * from the generated R plural resources.
 */
package app.lorvitia;

import com.selmelia.wearload.R;

public abstract class ColorResIds {
  /**
   * These literal values are fixed numbers, so they do not follow changes made when the R class is
   * regenerated.
   */
  public static int res_7f0d0000 = 2131558400;
  public static int res_7f0d0001 = 2131558401;
  public static int res_7f0d0002 = 2131558402;
  public static int res_7f0d0003 = 2131558403;
  public static int res_7f0d0004 = 2131558404;
  public static int res_7f0d0005 = 2131558405;
  public static int res_7f0d0006 = 2131558406;
  public static int res_7f0d0007 = 2131558407;
  // Named ids, read by the callers as plurals
  public static int previewFilesCleared = R.plurals.preview_files_cleared;
  public static int orphanEntriesRemoved = R.plurals.orphan_entries_removed;
  public static int preparingFiles = R.plurals.preparing_files;
}
