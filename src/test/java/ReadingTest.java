import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class ReadingTest {
    private Phone phone;

    @After
    public void end() throws Exception {
        if (phone != null && phone.get("MIDlet1", "dsp") != null) {
            phone.destroy();
        }
    }

    @Test
    public void startShowsTheFirstPage() throws Exception {
        phone = new Phone(new HashMap<>()).start();
        assertEquals(0, phone.getInt("GameCanvas", "position"));
        assertTrue(phone.getInt("GameCanvas", "scrollOffset") > 0);
        assertEquals("BitmapFont", phone.get(phone.renderer(), "document").getClass().getName());
    }
}
