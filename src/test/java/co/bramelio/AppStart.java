package co.bramelio;

import android.view.View;

import co.bramelio.cart.ShoppingCartTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The start: logs in as the seeded account, starts MainActivity against the stand-in server and
 * prints what the screen shows. Not a test (no assertions): run it with mvn -q test -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        List<View> books = ShoppingCartTest.rows(activity).stream()
                .filter(row -> row.findViewById(R.id.delete).isShown()).collect(Collectors.toList());
        waitUntil("the covers", () -> books.stream().allMatch(ShoppingCartTest::showsCover));
        System.out.println("covers shown: " + books.size());
        System.out.println("title: " + activity.getTitle());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
