package app.lorvitia;

import com.selmelia.wearload.R;

/**
 * Holds a dimension resource id as a mutable static int.
 */
public abstract class DimenResIds {
  public static int res_7f070074 = 2131165300;
  // Named id, read by FileListItem as a drawable
  public static int defaultAppIcon = R.drawable.default_app_icon;
}
