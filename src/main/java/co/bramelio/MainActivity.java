/*
 * Entry activity: it starts the SDK, sets up the global image loader, loads the main layout and,
 * on first creation only, puts the cart fragment for section 1 into the container.
 * onSectionAttached turns section 1 into its title and leaves the title unchanged for any other
 * number.
 */
package co.bramelio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import co.bramelio.cart.ShoppingCartFragment;

import com.evtevan.csdk.util.ReqUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MainActivity extends Activity {
  private static final String LOG_TAG = "MainActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A failure here is only logged, so the screen still opens.
    try {
      ReqUtil.initSDK(getApplication());
    } catch (Exception e) {
      Log.e(LOG_TAG, "initSDK failed", e);
    }
    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    setContentView(R.layout.activity_main);

    // Only on first creation: after a restore the fragment manager brings the fragment back
    // itself, and replacing it again would throw away that restored fragment.
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .replace(R.id.container, ShoppingCartFragment.newInstance(1))
          .commit();
    }
  }

  public void onSectionAttached(int number) {
    switch (number) {
      case 1:
        setTitle(R.string.title_section1);
        break;
    }
  }
}
