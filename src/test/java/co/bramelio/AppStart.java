package co.bramelio;

import org.junit.Test;

/**
 * The start: logs in as the seeded account, starts MainActivity against the stand-in server and
 * prints what the screen shows. Not a test (no assertions): run it with mvn -q test -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");
        System.out.println("title: " + activity.getTitle());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
