package app.trip;

import static org.junit.Assert.assertEquals;

import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ride title (and device nickname) input: no line breaks or tabs, at most 40 bytes kept. */
@RunWith(RobolectricTestRunner.class)
public class TextInputFilterTest {

    @Test
    public void titleIsCutToFortyBytes() {
        String title = "0123456789012345678901234567890123456789ABCDE";
        assertEquals(title.substring(0, 40), new TextInputFilter().truncateToBytes(title));
    }

    @Test
    public void anInsertWithALineBreakIsRejected() {
        TextInputFilter filter = new TextInputFilter();
        SpannedString existing = new SpannedString("Morning ride");
        assertEquals("", filter.filter("a\nb", 0, 3, existing, 12, 12).toString());
        assertEquals("abc", filter.filter("abc", 0, 3, existing, 12, 12).toString());
    }
}
