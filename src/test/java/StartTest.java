import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashLoadsAndReachesTheMainMenu() throws Exception {
        PoolMIDlet m = Emulator.start();
        Emulator.waitFor(() -> m.state == 3);
        assertNotNull(m.cMaster[1]);
        assertEquals(380 + 1, m.textOffsets.length);
    }
}
