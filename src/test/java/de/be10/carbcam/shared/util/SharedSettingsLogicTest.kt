/*
 * Checks the settings rules: when a Nightscout setup counts as configured, how a pasted hosted URL
 * splits into subdomain and port and builds back, and how the install id is derived.
 */
package de.be10.carbcam.shared.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedSettingsLogicTest {

    @Test
    fun nightscoutConfigNeedsHttpsAndTheCredentialOfItsApiVersion() {
        val url = "https://my.ns.example"
        // API v1 accepts the secret alone and ignores a token, while v3 accepts the token alone
        // and ignores the secret.
        assertTrue(SharedSettingsLogic.isNsConfiguredStrictForVersion(url, "secret", "v1", ""))
        assertFalse(SharedSettingsLogic.isNsConfiguredStrictForVersion(url, "", "v1", "token"))
        assertTrue(SharedSettingsLogic.isNsConfiguredStrictForVersion(url, "", "v3", "token"))
        assertFalse(SharedSettingsLogic.isNsConfiguredStrictForVersion(url, "secret", "v3", ""))
        // The same setup over plain http is rejected.
        assertFalse(SharedSettingsLogic.isNsConfiguredStrictForVersion("http://my.ns.example", "secret", "v1", ""))
        // A host that starts with a dot is rejected even with https and a secret.
        assertFalse(SharedSettingsLogic.isNsConfiguredStrict("https://.x", "secret"))
        // With Nightscout off, empty URL and secret still count as configured.
        assertTrue(SharedSettingsLogic.isConfigured(useNightscout = false, nsUrl = "", apiSecret = ""))
    }

    @Test
    fun pastedHostedUrlSplitsIntoSubdomainAndPortAndBuildsBack() {
        // Surrounding spaces, the upper-case scheme and host and the trailing slash are all
        // stripped, leaving subdomain "abc" and port "1337".
        val parts = SharedSettingsLogic.splitTenbeSubdomainAndPort(" HTTPS://Abc.ns.nshost.example:1337/ ")
        assertEquals("abc", parts.subdomain)
        assertEquals("1337", parts.port)
        assertEquals("https://abc.ns.nshost.example:1337", SharedSettingsLogic.buildTenbeUrl(parts.subdomain, parts.port))
        // The non-numeric port "x1" is dropped, so the URL has no port.
        assertEquals("https://abc.ns.nshost.example", SharedSettingsLogic.buildTenbeUrl("abc", "x1"))
        assertTrue(SharedSettingsLogic.looksLikeForeignDomainForTenbe("mysite.example.org"))
        // A bare subdomain is not flagged, whereas a full domain is.
        assertFalse(SharedSettingsLogic.looksLikeForeignDomainForTenbe("abc"))
    }

    @Test
    fun installIdFollowsTheNightscoutUrlThenTheLocalToken() {
        val id = SharedSettingsLogic.computeInstallId(true, "https://My.NS.example/", "tok")
        // The id is 24 lower-case hex characters.
        assertTrue(id.matches(Regex("[0-9a-f]{24}")))
        // Scheme, case and trailing slash don't change the id, and with Nightscout on the token is
        // ignored.
        assertEquals(id, SharedSettingsLogic.computeInstallId(true, "my.ns.example", ""))
        val local = SharedSettingsLogic.computeInstallId(false, "", "tok")
        assertNotEquals(id, local)
        // With neither URL nor token, the id is the fixed "anon".
        assertEquals("anon", SharedSettingsLogic.computeInstallId(false, "", ""))
    }
}
