package app.lorvitia;

/**
 * Holds a dimension resource id as a mutable static int.
 */
public abstract class DimenResIds {
  public static int res_7f070074 = 2131165300;
}
