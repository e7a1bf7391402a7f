/*
 * Checks that the hub named by selenium.hub.url answers its status page with status 0.
 */
import org.junit.Test

class HubStatusTest {
    @Test
    void serverAnswersStatus() {
        String status = new URL(System.getProperty('selenium.hub.url') + '/status').text
        assert status.contains('"status":0')
    }
}
