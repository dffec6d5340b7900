package co.bramelio;

/**
 * Holds mFgID and mTitle; the fields are readable only inside package co.bramelio.
 */
public class FavoriteItem {
  String mFgID;
  String mTitle;
  public FavoriteItem(String fgID, String title) {
    super();
    mFgID = fgID;
    mTitle = title;
  }
}
