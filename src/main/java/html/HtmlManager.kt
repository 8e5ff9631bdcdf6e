/*
 * Renders HTML with fixed flags and handles img tags case-insensitively, either stripping them
 * whole or collecting src values, so <IMG src='a.png'> gives a.png.
 */
package html

import androidx.core.text.HtmlCompat

class HtmlManager(private val flags: Int) {
    private val image = Regex("(?i)<img\\b[^>]*>")
    private val source = Regex("(?i)<img\\b[^>]*?\\ssrc=[\"']([^\"']*)")

    fun toSpanned(html: String) = HtmlCompat.fromHtml(html, flags)

    fun stripImages(html: String) = html.replace(image, "")

    fun extractImageUrls(html: String) = source.findAll(html).map { it.groupValues[1] }.toList()
}
