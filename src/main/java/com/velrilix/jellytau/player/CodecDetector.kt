package com.velrilix.jellytau.player

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.audio.AudioCapabilities

/**
 * Detects decoder codec support using MediaCodecList and the Ffmpeg software extension used for
 * playback.
 */
object CodecDetector {

    private const val TAG = "CodecDetector"

    /**
     * Detected codec capabilities
     * @param videoCodecs List of supported video codec names
     * @param audioCodecs List of supported audio codec names
     */
    data class CodecCapabilities(
        val videoCodecs: List<String>,
        val audioCodecs: List<String>,
    )

    /**
     * Detect decoder codecs available for playback.
     *
     * Codecs supported by the FFmpeg extension are added too. Software vs hardware is logged for
     * diagnostics but does not filter availability.
     */
    fun detectHardwareCodecs(): CodecCapabilities {
        /**
         * Sets, because several decoders often report the same MIME type and several MIME types
         * share one name (e.g. "audio/eac3" and "audio/eac3-joc" both give "eac3"). Each name is
         * reported only once.
         */
        val videoCodecs = mutableSetOf<String>()
        val audioCodecs = mutableSetOf<String>()

        /**
         * If any step throws, the names gathered so far are still returned. If building the codec
         * list fails, both lists come back empty.
         */
        try {
            val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
            val codecInfos = mediaCodecList.codecInfos

            for (codecInfo in codecInfos) {
                // Skip encoders - we only care about decoders for playback
                if (codecInfo.isEncoder) continue

                // Software/hardware is logged for diagnostics; availability spans both.
                val hardware = !codecInfo.isSoftwareOnly

                for (mimeType in codecInfo.supportedTypes) {
                    when {
                        mimeType.startsWith("video/") -> {
                            val codecName = mapMimeTypeToCodecName(mimeType, isVideo = true)
                            if (codecName != null) {
                                videoCodecs.add(codecName)
                                Log.d(TAG, "Video codec: $codecName (MIME: $mimeType, Hardware: $hardware)")
                            }
                        }
                        mimeType.startsWith("audio/") -> {
                            val codecName = mapMimeTypeToCodecName(mimeType, isVideo = false)
                            if (codecName != null) {
                                audioCodecs.add(codecName)
                                Log.d(TAG, "Audio codec: $codecName (MIME: $mimeType, Hardware: $hardware)")
                            }
                        }
                    }
                }
            }

            // Only used when the native library is available and says it supports the MIME type.
            // Because the names match the platform mapping, overlaps merge in the set.
            if (FfmpegLibrary.isAvailable()) {
                for (format in FFMPEG_AUDIO_FORMATS) {
                    val mimeType = format.first
                    val codecName = format.second
                    if (FfmpegLibrary.supportsFormat(mimeType)) {
                        audioCodecs.add(codecName)
                        Log.d(TAG, "Audio codec: $codecName (MIME: $mimeType, FFmpeg extension)")
                    }
                }
            } else {
                Log.w(TAG, "FFmpeg extension unavailable; reporting platform decoders only")
            }

            Log.i(TAG, "Detected ${videoCodecs.size} video codecs: ${videoCodecs.sorted()}")
            Log.i(TAG, "Detected ${audioCodecs.size} audio codecs: ${audioCodecs.sorted()}")
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting codecs", e)
        }

        // Convert to sorted lists for consistent ordering
        return CodecCapabilities(
            videoCodecs = videoCodecs.sorted(),
            audioCodecs = audioCodecs.sorted(),
        )
    }

    /**
     * Detect the playback route's maximum number of audio channels using the available [Context].
     */
    @UnstableApi
    fun detectMaxAudioChannels(context: Context): Int {
        return try {
            val audioCapabilities =
                AudioCapabilities.getCapabilities(context, AudioAttributes.DEFAULT, null)
            val maxChannelCount = audioCapabilities.maxChannelCount
            Log.i(TAG, "Audio route max channel count: $maxChannelCount")
            // Negative counts are reported as 0, so 0 covers both "no channels" and "query
            // failed"; callers can't tell these apart.
            maxChannelCount.coerceAtLeast(0)
        } catch (e: Exception) {
            Log.e(TAG, "Error querying audio capabilities", e)
            0
        }
    }

    /**
     * Map Android MIME types to codec names
     */
    private fun mapMimeTypeToCodecName(mimeType: String, isVideo: Boolean): String? {
        // Unmapped MIME types return null and are never reported. Several types collapse to one
        // name, e.g. three DTS variants all give "dts".
        return when (mimeType) {
            // Video codecs
            MediaFormat.MIMETYPE_VIDEO_AVC -> "h264"
            MediaFormat.MIMETYPE_VIDEO_HEVC -> "hevc"
            MediaFormat.MIMETYPE_VIDEO_VP8 -> "vp8"
            MediaFormat.MIMETYPE_VIDEO_VP9 -> "vp9"
            MediaFormat.MIMETYPE_VIDEO_AV1 -> "av1"
            "video/3gpp" -> "h263"
            "video/mp4v-es" -> "mpeg4"
            "video/mpeg2" -> "mpeg2video"
            "video/x-ms-wmv" -> "wmv"
            "video/vc1" -> "vc1"
            "video/xvid" -> "xvid"
            "video/divx" -> "divx"

            // Audio codecs
            MediaFormat.MIMETYPE_AUDIO_AAC -> "aac"
            MediaFormat.MIMETYPE_AUDIO_MPEG -> "mp3"
            MediaFormat.MIMETYPE_AUDIO_FLAC -> "flac"
            MediaFormat.MIMETYPE_AUDIO_OPUS -> "opus"
            MediaFormat.MIMETYPE_AUDIO_VORBIS -> "vorbis"
            MediaFormat.MIMETYPE_AUDIO_AMR_NB -> "amrnb"
            MediaFormat.MIMETYPE_AUDIO_AMR_WB -> "amrwb"
            MediaFormat.MIMETYPE_AUDIO_RAW -> "pcm"
            "audio/amr-nb" -> "amrnb"
            "audio/ac3" -> "ac3"
            "audio/eac3" -> "eac3"
            "audio/eac3-joc" -> "eac3"
            "audio/true-hd" -> "truehd"
            "audio/vnd.dts" -> "dts"
            "audio/vnd.dts.hd" -> "dts"
            "audio/mpeg-L1" -> "mp1"
            "audio/mpeg-L2" -> "mp2"
            "audio/dts" -> "dts"
            "audio/x-ms-wma" -> "wma"
            "audio/alac" -> "alac"

            // Unknown MIME type
            else -> {
                Log.d(TAG, "Unknown MIME type: $mimeType")
                null
            }
        }
    }

    // MIME type to codec name pairs checked against the FFmpeg extension
    private val FFMPEG_AUDIO_FORMATS: List<Pair<String, String>> =
        listOf(
            "audio/ac3" to "ac3",
            "audio/eac3" to "eac3",
            "audio/eac3-joc" to "eac3",
            "audio/vnd.dts" to "dts",
            "audio/vnd.dts.hd" to "dts",
            "audio/true-hd" to "truehd",
        )
}
