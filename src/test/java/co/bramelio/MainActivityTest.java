/*
 * Checks the first screen after signing in as a seeded account: the section-1 title, both book
 * titles, the checkout button and the summary line.
 */
package co.bramelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsTheCartSectionWithTheSeededCart() throws Exception {
        MainActivity activity = startApp("amy@example.com", "amy-secret");

        assertEquals("購物車", activity.getTitle().toString());
        // Collects only TextViews that are shown and non-empty, so hidden labels don't count.
        List<String> texts = visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("小王子"));
        assertTrue(texts.toString(), texts.contains("老人與海"));
        assertTrue(texts.toString(), texts.contains("結帳"));
        // 210 + 158 + freight 60
        assertTrue(texts.toString(), texts.contains("2本書共428元"));
    }
}
