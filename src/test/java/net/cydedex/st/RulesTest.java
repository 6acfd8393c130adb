/*
 * Checks, without an Android runtime, how ApiClient.origin normalises addresses and which window
 * of accounts SnapshotText.render returns.
 */
package net.cydedex.st;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.URISyntaxException;

import org.junit.Test;

/** The rules the jobs rest on: origins that compare equal, and the widget text's window. */
public class RulesTest {
    @Test public void originKeepsSchemeHostAndPortInLowerCase() throws Exception {
        assertEquals("https://bank.example:8443", ApiClient.origin(" HTTPS://Bank.Example:8443/api/ "));
        assertEquals("http://bank.example", ApiClient.origin("http://BANK.example"));
        // A missing scheme and a space inside the host both fail to parse as an origin.
        assertThrows(URISyntaxException.class, () -> ApiClient.origin("bank.example"));
        assertThrows(URISyntaxException.class, () -> ApiClient.origin("http://bank example"));
    }

    @Test public void renderShowsAtMostMaxAccountsFromTheIndexGiven() {
        String snapshot = "{\"accounts\":[{\"name\":\"a\",\"value\":1},{\"name\":\"b\",\"value\":2},"
                + "{\"name\":\"c\",\"value\":3}]}";
        // From index 1 with max 1, only "b" is shown, and the number 2 comes out as the text "2".
        assertEquals("b  2", SnapshotText.render(snapshot, "accounts", 1, 1));
        // A missing section renders as empty text.
        assertEquals("", SnapshotText.render(snapshot, "accounts_tall", 0, 2));
    }
}
