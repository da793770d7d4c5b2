/*
 * Wraps a DefaultExtractorsFactory so that each MatroskaExtractor it creates is replaced by a
 * MatroskaClusterSeekingExtractor around it, while other extractors pass through unchanged and the
 * setters forward their settings to the inner factory.
 */
package tv.pelvara

import android.net.Uri
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser

internal class SeekableMatroskaExtractorsFactory(
	private val inner: DefaultExtractorsFactory = DefaultExtractorsFactory(),
) : ExtractorsFactory {

	override fun createExtractors(): Array<Extractor> = inner.createExtractors().wrap()

	/**
	 * The URI-aware overload wraps its result in the same way, so the wrapping applies whichever
	 * overload the caller uses.
	 */
	override fun createExtractors(uri: Uri, responseHeaders: Map<String, List<String>>): Array<Extractor> =
		inner.createExtractors(uri, responseHeaders).wrap()

	/**
	 * Each setter configures the inner factory but returns this rather than inner, so chained
	 * calls keep using the wrapping factory.
	 */
	override fun experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled: Boolean): ExtractorsFactory {
		inner.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled)
		return this
	}

	override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): ExtractorsFactory {
		inner.setSubtitleParserFactory(subtitleParserFactory)
		return this
	}

	override fun experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies: Int): ExtractorsFactory {
		inner.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies)
		return this
	}

	/**
	 * The array keeps its length and order, and only the Matroska entries are swapped.
	 */
	private fun Array<Extractor>.wrap(): Array<Extractor> = map { extractor ->
		if (extractor is MatroskaExtractor) MatroskaClusterSeekingExtractor(extractor) else extractor
	}.toTypedArray()
}
