/*
 * Builds the country list from bundled assets and, for one country, downloads its TV or radio
 * catalog over HTTP and turns each JSON entry into a Station with a logo URL. stations first reads
 * the catalog's metadata to skip countries without channels, then downloads that country's file.
 * For radio it also fetches a radio-browser station list once per country code and keeps it in
 * radioLogos, which logoFor later searches. Logos are looked up in order: the entry's own link,
 * the bundled radio index, the bundled YouTube index, then logoFor. The bundled indexes are parsed
 * lazily on first use.
 */
package com.dallatia.worldwave

import android.content.Context
import java.io.ByteArrayInputStream
import java.text.Collator
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Catalog(private val context: Context) {
  private val client = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(25, TimeUnit.SECONDS)
    .build()

  private val youtubeIndex by lazy {
    context.assets.open("youtube-logos.json").bufferedReader().readText().let(::JSONObject)
  }
  private val radioIndex by lazy {
    context.assets.open("radio-logos.json").bufferedReader().readText().let(::JSONObject)
  }
  private val radioLogos = mutableMapOf<String, List<JSONObject>>()

  // The services' addresses: the system properties worldwave.tvgarden and worldwave.radiobrowser
  // (%s stands for the mirror) point them at another server.
  private val tvGarden = System.getProperty("worldwave.tvgarden", "https://tvgarden.world")
  private val radioBrowser = System.getProperty("worldwave.radiobrowser", "https://%s.api.radio-browser.info")

  private val logoIndex by lazy {
    context.assets.open("tv-logos.json").bufferedReader().readText().let(::JSONObject)
  }

  /**
   * Lowercases and keeps only letters and digits, so "BBC One HD" and "bbc-one hd" both become
   * "bbconehd" and compare equal.
   */
  private fun String.normalize() = lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

  private fun logoFor(
    mode: String,
    code: String,
    name: String,
    urls: List<String>,
  ): String? = if (mode == "tv") {
    // The key is the upper-case code, a bar and the normalized name, such as "UK|bbcone"; a
    // missing key gives a blank string, which becomes null.
    logoIndex.optString("${code.uppercase(Locale.ROOT)}|${name.normalize()}")
      .ifBlank { null }
  } else {
    if (mode != "radio") return null
    val stations =
      radioLogos[code] ?: return null
    val exact = stations.firstOrNull { it.optString("url") in urls || it.optString("url_resolved") in urls }
    val matches = stations.filter { it.optString("name").normalize() == name.normalize() }
    // A stream URL match wins; a name match is used only when exactly one station has that name,
    // so duplicate names give no logo.
    val station = exact ?: matches.singleOrNull()
    // Favicons that are empty or not http(s) links give null.
    station?.optString("favicon")?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
  }

  /**
   * Adds every ISO code missing from countries.json with its English display name, drops "UK", and
   * sorts with an English Collator so accented names sort next to their base letters.
   */
  fun countries(): List<Country> {
    val loaded = context.assets.open("countries.json").bufferedReader().readText()
      .let(::JSONArray).let { result ->
        (0 until result.length()).map {
          val country = result.getJSONObject(it)
          Country(country.getString("code"), country.getString("name"))
        }
      }.associateBy { it.code }.toMutableMap()
    Locale.getISOCountries().forEach { code ->
      if (code !in loaded) {
        loaded[code] = Country(code, Locale("", code).getDisplayCountry(Locale.ENGLISH))
      }
    }
    // The TVGarden catalog identifies this country as "UK", not "GB".
    loaded.remove("UK")
    val collator = Collator.getInstance(Locale.ENGLISH)
    return loaded.values.sortedWith { left, right -> collator.compare(left.name, right.name) }
  }

  suspend fun stations(mode: String, code: String): List<Station> = withContext(Dispatchers.IO) {
    require(mode == "tv" || mode == "radio") { "Unsupported catalog" }
    // ISO 3166 uses GB for the United Kingdom; the TVGarden catalog uses UK.
    val catalogCode = if (mode == "tv" && code == "GB") "UK" else code
    val metadata = get("$tvGarden/api/$mode/countries_metadata.json")
      .let(::JSONObject)
    val countryMetadata = metadata.optJSONObject(catalogCode.uppercase(Locale.ROOT))
    // A stated hasChannels value wins, otherwise a positive channelCount counts; a missing country
    // entry gives null and an empty list.
    if (countryMetadata?.optBoolean("hasChannels", countryMetadata.optInt("channelCount") > 0) != true) {
      return@withContext emptyList()
    }
    val catalog = JSONArray(get("$tvGarden/api/$mode/countries/${catalogCode.lowercase(Locale.ROOT)}.json"))
    // The list is fetched once per code; if both hosts fail, no entry is stored and the next call
    // tries again.
    if (mode == "radio" && code !in radioLogos) {
      // Try each radio-browser mirror until one answers.
      for (host in listOf("de1", "de2")) {
        try {
          val response = JSONArray(get("${radioBrowser.format(host)}/json/stations/bycountrycodeexact/${code.uppercase(Locale.ROOT)}?limit=10000"))
          radioLogos[code] = (0 until response.length()).map(response::getJSONObject)
          break
        } catch (e: Exception) {
        }
      }
    }
    (0 until catalog.length()).map { index ->
      val item = catalog.getJSONObject(index)
      val streams = item.getStringList("stream_urls")
      val logoUrl = item.optString("logo").takeIf { it.startsWith("http") }
        ?: if (mode == "radio") {
          radioIndex.optString(item.optString("nanoid")).takeIf(String::isNotBlank)
        } else {
          null
        }
        ?: youtubeIndex.optString(item.optString("nanoid")).takeIf(String::isNotBlank)
        ?: logoFor(mode, catalogCode, item.getString("name"), streams)
      Station(
        id = item.optString("nanoid", item.getString("name")),
        name = item.getString("name"),
        urls = streams,
        youtube = item.getStringList("youtube_urls"),
        geo = item.optBoolean("isGeoBlocked"),
        logo = logoUrl,
      )
    }.sortedBy { it.name.lowercase(Locale.ROOT) }
  }

  private fun get(url: String): String {
    client.newCall(Request.Builder().url(url).header("User-Agent", "WorldWaveTV/0.2 (Android TV)").build())
      .execute().use { response ->
        check(response.isSuccessful) { "Catalog unavailable (${response.code})" }
        val bytes = response.body!!.bytes()
        // The first two bytes 0x1f 0x8b mark a gzip stream, so the body is decompressed here when
        // the HTTP layer did not already do it.
        if (bytes.size > 1 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
          return GZIPInputStream(ByteArrayInputStream(bytes)).bufferedReader().readText()
        }
        // Decodes with the platform default charset.
        return String(bytes)
      }
  }

  /**
   * Keeps only http(s) strings; a missing array gives an empty list.
   */
  private fun JSONObject.getStringList(name: String): List<String> {
    return optJSONArray(name)?.let { (0 until it.length()).map(it::getString) }
      ?.filter { it.startsWith("https://") || it.startsWith("http://") }
      ?: emptyList()
  }
}
