package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for ExoPlayer 2's HlsMediaSource (the ExoPlayer library is not served). It reads the
 * playlists, not the segments: a master playlist's variants become one group of video tracks
 * (BANDWIDTH, RESOLUTION), and the duration is the sum of the media playlist's #EXTINF segment
 * durations, or unknown for a live playlist (one without #EXT-X-ENDLIST).
 */
public final class HlsMediaSource extends BaseMediaSource {

    private static final Pattern BANDWIDTH = Pattern.compile("[:,]BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("[:,]RESOLUTION=(\\d+)x(\\d+)");

    private TrackGroupArray mTrackGroups = TrackGroupArray.EMPTY;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          MediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory, eventHandler, eventListener);
    }

    @Override
    protected Timeline load() throws IOException {
        String playlist = readText(mUri);
        String[] lines = playlist.split("\\r?\\n");
        List<Format> variants = new ArrayList<>();
        Uri mediaPlaylistUri = null;
        for (int i = 0; i < lines.length; i++) {
            // Only #EXT-X-STREAM-INF lines are read, so the audio and subtitle renditions that
            // ExoPlayer takes from #EXT-X-MEDIA are left out.
            if (!lines[i].startsWith("#EXT-X-STREAM-INF:")) {
                continue;
            }
            String attributes = lines[i];
            do {
                i++;
            } while (i < lines.length && (lines[i].trim().isEmpty() || lines[i].startsWith("#")));
            if (i == lines.length) {
                break;
            }
            Uri variantUri = resolve(lines[i].trim());
            if (mediaPlaylistUri == null) {
                mediaPlaylistUri = variantUri;
            }
            Matcher resolution = RESOLUTION.matcher(attributes);
            boolean hasResolution = resolution.find();
            variants.add(Format.createVideoContainerFormat(variantUri.toString(), intAttribute(BANDWIDTH, attributes),
                    hasResolution ? Integer.parseInt(resolution.group(1)) : Format.NO_VALUE,
                    hasResolution ? Integer.parseInt(resolution.group(2)) : Format.NO_VALUE));
        }
        if (mediaPlaylistUri != null) {
            mTrackGroups = new TrackGroupArray(new TrackGroup(variants.toArray(new Format[0])));
            playlist = readText(mediaPlaylistUri);
        }
        // For a live playlist ExoPlayer reports the current window's length as the duration; this
        // stub reports it as unknown.
        if (!playlist.contains("#EXT-X-ENDLIST")) {
            return new Timeline(C.TIME_UNSET);
        }
        double durationSeconds = 0;
        for (String line : playlist.split("\\r?\\n")) {
            if (line.startsWith("#EXTINF:")) {
                int end = line.indexOf(',');
                durationSeconds += Double.parseDouble(line.substring(8, end < 0 ? line.length() : end).trim());
            }
        }
        return new Timeline((long) (durationSeconds * 1000));
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return mTrackGroups;
    }

    private Uri resolve(String reference) throws IOException {
        try {
            return Uri.parse(URI.create(mUri.toString()).resolve(reference).toString());
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad playlist entry " + reference, e);
        }
    }

    private static int intAttribute(Pattern pattern, String attributes) {
        Matcher matcher = pattern.matcher(attributes);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : Format.NO_VALUE;
    }
}
