/*
 * Tests Catalog against the mock server in Services. They check which per-country files are
 * fetched according to the metadata, the order in which a station's logo is chosen, which stream
 * and YouTube links are kept, how radio lists merge with the station directory, and the error
 * raised on a server failure. Each test builds a fresh Services and Catalog, and the server is
 * shut down after each test.
 */
package com.dallatia.worldwave

import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * The TV metadata mixes hasChannels and channelCount entries, and the radio metadata is served
     * gzip-compressed. Only the /de2 directory mirror has a route, so /de1 answers 404.
     */
    private val services = Services(
        mapOf(
            "/api/tv/countries_metadata.json" to
                """{"UK": {"hasChannels": true}, "FR": {"hasChannels": false, "channelCount": 3}, "DE": {"channelCount": 2}, "IT": {"channelCount": 0}}""",
            "/api/tv/countries/uk.json" to """[
                {"nanoid": "uk-sky-news", "name": "own", "logo": "https://logos.test/own.png"},
                {"nanoid": "uk-sky-news", "name": "YouTube index", "logo": "not a link"},
                {"nanoid": "n1", "name": "BBC-One", "stream_urls": ["rtmp://a", "http://b"], "youtube_urls": ["ftp://c"]},
                {"nanoid": "n2", "name": "none"}]""",
            "/api/tv/countries/de.json" to "[]",
            "/api/radio/countries_metadata.json" to gzip("""{"GB": {"channelCount": 1}}"""),
            "/api/radio/countries/gb.json" to """[
                {"nanoid": "gb-classic", "name": "Jazz", "stream_urls": ["http://s/url"]},
                {"nanoid": "r1", "name": "By url", "stream_urls": ["http://s/url"]},
                {"nanoid": "r2", "name": "jazz"},
                {"nanoid": "r3", "name": "Talk"},
                {"nanoid": "r4", "name": "Ftp"}]""",
            "/de2/json/stations/bycountrycodeexact/GB" to """[
                {"name": "Other", "url_resolved": "http://s/url", "favicon": "https://logos.test/url.png"},
                {"name": "JAZZ", "favicon": "https://logos.test/jazz.png"},
                {"name": "Talk", "favicon": "https://logos.test/talk1.png"},
                {"name": "Talk", "favicon": "https://logos.test/talk2.png"},
                {"name": "Ftp", "favicon": "ftp://logos.test/ftp.png"}]""",
            "/api/tv/countries/es.json" to "[]",
        )
    )
    private val catalog = Catalog(ApplicationProvider.getApplicationContext())

    @After fun close() = services.close()

    /**
     * Compresses the text in memory, so Catalog has to unpack the radio metadata before it can
     * read it.
     */
    private fun gzip(text: String) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { it.write(text.toByteArray()) } }.toByteArray()

    /**
     * GB is requested as uk.json. FR is skipped because hasChannels is false, despite its count of
     * 3. DE, with a count of 2, is fetched and is empty. IT, with a count of 0, and ES, which is
     * absent from the metadata, are never requested, so only two country files appear.
     */
    @Test fun asksGbAsUkAndHonoursHasChannels() = runBlocking {
        // All four uk.json entries are kept, including the two that share the nanoid "uk-sky-news"
        // and "none", which has no links.
        assertEquals(4, catalog.stations("tv", "GB").size)
        assertTrue(catalog.stations("tv", "FR").isEmpty())
        assertTrue(catalog.stations("tv", "DE").isEmpty())
        assertTrue(catalog.stations("tv", "IT").isEmpty())
        assertTrue(catalog.stations("tv", "ES").isEmpty())
        assertEquals(listOf("/api/tv/countries/uk.json", "/api/tv/countries/de.json"), services.requested.filter { "countries/" in it })
    }

    /**
     * The station's own logo link wins. A value that is not a link falls back to a lookup by id or
     * name. A station without a match gets no logo.
     */
    @Test fun looksLogosUpInOrder() = runBlocking {
        val tv = catalog.stations("tv", "GB").associateBy { it.name }
        assertEquals("https://logos.test/own.png", tv.getValue("own").logo)
        assertEquals("https://logos.example.org/youtube/sky-news.png", tv.getValue("YouTube index").logo)
        assertEquals("https://logos.example.org/tv/bbc-one.png", tv.getValue("BBC-One").logo)
        assertEquals(null, tv.getValue("none").logo)
        val radio = catalog.stations("radio", "GB").associateBy { it.name }
        // "By url" takes the favicon of the directory entry with the same stream URL, and "jazz"
        // matches "JAZZ" by name regardless of case. "Talk" has two directory entries with
        // different favicons and so gets none. "Ftp" gets none because its favicon is not http(s).
        assertEquals("https://logos.example.org/radio/classic-hits.png", radio.getValue("Jazz").logo)
        assertEquals("https://logos.test/url.png", radio.getValue("By url").logo)
        assertEquals("https://logos.test/jazz.png", radio.getValue("jazz").logo)
        assertEquals(null, radio.getValue("Talk").logo)
        assertEquals(null, radio.getValue("Ftp").logo)
        // de1 fails, de2 answers, and the list is kept for the next call.
        catalog.stations("radio", "GB")
        assertEquals(
            listOf("/de1/json/stations/bycountrycodeexact/GB?limit=10000", "/de2/json/stations/bycountrycodeexact/GB?limit=10000"),
            services.requested.filter { "bycountrycodeexact" in it },
        )
    }

    @Test fun readsLinksAndFailures() = runBlocking {
        val station = catalog.stations("tv", "GB").single { it.id == "n1" }
        assertEquals(listOf("http://b"), station.urls)
        assertEquals(emptyList<String>(), station.youtube)
        assertEquals(listOf("By url", "Ftp", "Jazz", "jazz", "Talk"), catalog.stations("radio", "GB").map { it.name })
        // With failing set, every route answers 500, and the fresh TV request surfaces that status
        // in the exception message.
        services.failing = true
        val error = runCatching { catalog.stations("tv", "GB") }.exceptionOrNull()
        assertEquals("Catalog unavailable (500)", error?.message)
    }
}
