/*
 * Starts the packaged MIDlet and waits up to twenty seconds for screen state 0 to reach sub-state
 * 3 or higher.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingScreenAdvances() throws Exception {
        MidletRunner.start();
        assertTrue(MidletRunner.waitFor(() -> MidletRunner.getInt("screenState") == 0
                && MidletRunner.getInt("subState") >= 3, 20000));
    }
}
