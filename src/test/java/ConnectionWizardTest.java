/*
 * Starts the midlet with given settings against a server that refuses connections and checks what
 * the user is finally shown: a no-signal message after the modes are tried, or an error alert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ConnectionWizardTest {

    @Test
    public void wizardTriesBothModesAndReportsNoSignal() throws Exception {
        MidletDriver.start("crck-serial: 1", "crck-id: 336123456", "crck-pass: secret1",
                MidletDriver.closedServer());
        MidletDriver.waitFor("Data / Internet Mobile signal too low!");
        // With a serial set, the wizard ends on mode 4.
        assertEquals(4, RequestThread.getInstance().mode);
    }

    @Test
    public void aStartThatFailsSaysSo() throws Exception {
        MidletDriver.start("crck-id: 336123456", "crck-pass: secret1", MidletDriver.closedServer());
        MidletDriver.waitFor("Error");
        // Without a serial line the start fails, and the alert's text names the exception.
        assertTrue(((Alert) MidletDriver.current()).getString().contains("NullPointerException"));
    }
}
