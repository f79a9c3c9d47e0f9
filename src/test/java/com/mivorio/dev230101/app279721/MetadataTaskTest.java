/*
 * Tests the stream, asset and file metadata tasks through the listener that each task hands its
 * result, its error or its cancel to. Device makes AsyncTasks run only when settle drains its
 * paused executor, so each test queues its tasks with execute, sets up their sources, and reads
 * every Outcome after one settle. The stream task is given a /live URL while the local server
 * answers only under /7.html on the same host and port, with whatever page holds at request time.
 * The file and asset tasks get their tags from the shadow metadata retriever.
 */
package com.mivorio.dev230101.app279721;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private Device device;
    private HttpServer server;
    private String page;

    /** Keeps what the task hands its listener. */
    static class Outcome implements AsyncTaskListener<TrackMetadata> {
        TrackMetadata metadata;
        Exception error;
        boolean cancelled;

        @Override
        public void onComplete(TrackMetadata result, Exception e) {
            metadata = result;
            error = e;
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        device = new Device();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // page is read when the request arrives, so it may be set after the server starts, as
            // long as it is before settle.
            byte[] body = page.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @Test
    public void tasksDeliverWhatTheyReadOrTheirCancel() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Band - Song, live &amp; loud</body></html>";
        Outcome stream = new Outcome();
        // Only queued here; nothing runs until settle.
        new StreamMetadataTask(stream).execute(stream());

        AssetFileDescriptor afd = device.app.getAssets().openFd("tone_low.wav");
        // Registered under a DataSource with the same descriptor, offset and length the task
        // receives, so the shadow retriever finds these tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tones");
        Outcome asset = new Outcome();
        new AssetMetadataTask(asset).execute(afd);

        ShadowMediaMetadataRetriever.addMetadata("/sdcard/mine.ogg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Mine");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/mine.ogg", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        Outcome file = new Outcome();
        new FileMetadataTask(file).execute("/sdcard/mine.ogg");

        Outcome cancelled = new Outcome();
        // Cancelled before settle runs it, so onCancelled is called and onComplete is not.
        new FileMetadataTask(cancelled).execute("/sdcard/mine.ogg").cancel(true);
        device.settle();

        TrackMetadata m = stream.metadata;
        assertNull(stream.error);
        // The first six comma-separated numbers of the page map to these fields in this order; the
        // rest of the text, with &amp; turned into &, becomes the description.
        assertArrayEquals(new int[] { 12, 1, 30, 100, 9, 128 },
                new int[] { m.currentListeners, m.serverStatus, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate });
        assertEquals("Band - Song, live & loud", m.getDescription());
        // The asset's tags give title and artist and the file's tags give title and album, each
        // pair joined with " - ".
        assertEquals("Low - Tones", asset.metadata.getDescription());
        assertEquals("Mine - Album", file.metadata.getDescription());
        assertTrue(cancelled.cancelled);
        assertNull(cancelled.metadata);
    }

    @Test
    public void failuresHandTheEmptyMetadataWithTheirError() {
        page = "<html><body>Server is down</body></html>";
        Outcome badPage = new Outcome();
        new StreamMetadataTask(badPage).execute(stream());
        // The exception is registered under the bare path while the task is handed a file: URI of
        // it; the assertions require the failure to come through.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.ogg"), new IllegalArgumentException("bad"));
        Outcome badFile = new Outcome();
        new FileMetadataTask(badFile).execute("file:///sdcard/bad.ogg");
        device.settle();
        for (Outcome outcome : new Outcome[] { badPage, badFile }) {
            // Both failures hand over the very same empty instance, not just an equal one,
            // together with a non-null error.
            assertSame(TrackMetadata.empty(), outcome.metadata);
            assertNotNull(outcome.error);
        }
    }
}
