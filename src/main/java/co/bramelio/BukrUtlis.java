package co.bramelio;

public class BukrUtlis {
  /**
   * The cover's address at the given width; null when there is no icon (freight lines have none).
   */
  public static String getBookIconUrl(String icon, int maxWidth) {
    if (icon == null || icon.isEmpty()) {
      return null;
    }
    return "http://bookstore.example/book/icon/" + icon + "?w=" + maxWidth;
  }
}
