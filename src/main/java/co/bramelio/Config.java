/*
 * Image-loader display options shared by the app: book_case_big shows while loading, for an empty
 * address and on failure, and results are cached in memory.
 */
package co.bramelio;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Config {
  public static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
      .showImageOnLoading(R.drawable.book_case_big)
      .showImageForEmptyUri(R.drawable.book_case_big)
      .showImageOnFail(R.drawable.book_case_big)
      .cacheInMemory(true)
      .build();
}
