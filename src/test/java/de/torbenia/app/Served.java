package de.torbenia.app;

import android.media.MediaFormat;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Serves the station's URLs to the app's own downloads inside the test JVM: stream paths get endless
 * silent MP3 frames, other URLs the bodies a test puts in {@link #BODIES}; the rest is an unknown host.
 */
final class Served {
    /** Kept in the system properties: the handler is set once per JVM, whichever sandbox set it. */
    @SuppressWarnings("unchecked")
    static final Map<String, byte[]> BODIES = (Map<String, byte[]>) System.getProperties()
            .computeIfAbsent("torbenia.test.bodies", key -> new ConcurrentHashMap<String, byte[]>());

    private Served() {}

    /** A real PNG file of this size, as a server would send it. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", output);
        return output.toByteArray();
    }

    /** Also registers an MP3 decoder that outputs silence, so ExoPlayer reaches playing. */
    static void streams() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 44100, 1)).build())
                .build());
        ShadowMediaCodec.addDecoder("test.mp3.decoder", new ShadowMediaCodec.CodecConfig(4096, 2304,
                (in, out) -> { in.position(in.limit()); out.put(new byte[Math.min(2304, out.remaining())]); }));
        // ExoPlayer keeps the decoders it found in a static cache, which outlives each test's codec list.
        MediaCodecUtil.clearDecoderInfoCache();
        if (System.getProperties().putIfAbsent("torbenia.test.handler", Boolean.TRUE) != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }

                    @Override
                    public int getResponseCode() throws IOException {
                        getInputStream();
                        return 200;
                    }

                    @Override
                    public String getContentType() {
                        return isStream() ? "audio/mpeg" : "application/octet-stream";
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        byte[] body = BODIES.get(url.toString());
                        if (body != null) return new ByteArrayInputStream(body);
                        if (!isStream()) throw new UnknownHostException(url.getHost());
                        return new InputStream() {
                            private long position;

                            @Override
                            public int read() {
                                int offset = (int) (position++ % 417);
                                return offset == 0 ? 0xFF : offset == 1 ? 0xFB : offset == 2 ? 0x90 : offset == 3 ? 0xC0 : 0;
                            }
                        };
                    }

                    private boolean isStream() {
                        return "stream.station-one.example".equals(url.getHost())
                                && (url.getPath().equals("/torbenia.mp3") || url.getPath().startsWith("/stream/"));
                    }
                };
            }
        });
    }
}
