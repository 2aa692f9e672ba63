package com.velrilix.jellytau;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.velrilix.jellytau.player.JellyTauPlayer;

import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.junit.Assert.assertTrue;

public class CodecDetectionTest extends HostTestBase {

    private static MediaCodecInfo codec(String name, boolean encoder, MediaFormat... formats) {
        MediaCodecInfo.CodecCapabilities[] caps = new MediaCodecInfo.CodecCapabilities[formats.length];
        for (int i = 0; i < formats.length; i++) {
            caps[i] = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(formats[i]).setIsEncoder(encoder)
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                    .setColorFormats(new int[0]).build();
        }
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder).setCapabilities(caps).build();
    }

    private static MediaFormat video(String mime) {
        return MediaFormat.createVideoFormat(mime, 1920, 1080);
    }

    private static MediaFormat audio(String mime) {
        return MediaFormat.createAudioFormat(mime, 48000, 2);
    }

    @Test
    public void decodersAreMappedOnceSortedAndReportedToTheCore() {
        ShadowMediaCodecList.reset(); // drops the list that the start cached
        ShadowMediaCodecList.addCodec(codec("test.hevc", false, video("video/hevc"), video("video/avc")));
        ShadowMediaCodecList.addCodec(codec("test.avc", false, video("video/avc"), video("video/x-unknown")));
        ShadowMediaCodecList.addCodec(codec("test.vp9.encoder", true, video("video/x-vnd.on2.vp9")));
        ShadowMediaCodecList.addCodec(codec("test.audio", false, audio("audio/opus"), audio("audio/eac3"),
                audio("audio/eac3-joc"), audio("audio/mp4a-latm")));
        JellyTauPlayer.detectAndReportCodecs(activity);
        String report = core().get(core().size() - 1);
        assertTrue(report, report.matches("onCodecsDetected video=\\[h264,hevc] audio=\\[aac,eac3,opus] maxAudioChannels=\\d+"));
    }
}
