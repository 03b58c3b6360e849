/*
 * Stand-in for the host's media framework, the part that Robolectric's MediaPlayer and
 * MediaRecorder do not play. MediaPlayer opens a source given by path, file:// URI, file
 * descriptor or http(s) URL and reads its length from the file's own header, the movie header
 * (moov/mvhd) of the MP4 family (mp4, m4a, 3gp); a source it cannot read, or with no such header,
 * fails with an IOException, as Android's player does. MediaRecorder, on stop, writes to its output
 * file a file of that family with no sound (ftyp, then moov/mvhd) whose header holds the time
 * recorded. The two shadows are listed in robolectric.properties; AndroidHost.prepare() calls
 * prepare(), which gives the player its media info provider.
 */
package com.talrifen.host;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class MediaStandIn {

	/** The descriptors given to players, by the name their data source carries. */
	private static final Map<String, FileDescriptor> descriptors = new ConcurrentHashMap<String, FileDescriptor>();

	private MediaStandIn() {
	}

	static void prepare() {
		descriptors.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String name = "fd:" + fd + "@" + offset;
			descriptors.put(name, fd);
			return name;
		});
		ShadowMediaPlayer.setMediaInfoProvider(MediaStandIn::open);
	}

	/** The source's length, or null when it cannot be read or has no movie header. */
	private static ShadowMediaPlayer.MediaInfo open(DataSource dataSource) {
		try {
			String source = ReflectionHelpers.getField(dataSource, "dataSource");
			return new ShadowMediaPlayer.MediaInfo(duration(ByteBuffer.wrap(read(source))), 0);
		} catch (IOException e) {
			return null;
		}
	}

	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Override
		public void setDataSource(DataSource dataSource) throws IOException {
			if (getMediaInfo(dataSource) == null) {
				throw new IOException("Prepare failed.: status=0x1");
			}
			super.setDataSource(dataSource);
		}
	}

	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		private long started;

		@Override
		@Implementation
		protected void start() {
			super.start();
			started = System.nanoTime();
		}

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			String brand = getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3gp4" : "isom";
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(movie(brand, (System.nanoTime() - started) / 1000000));
			} catch (IOException e) {
				throw new RuntimeException("stop failed", e);
			}
		}
	}

	private static byte[] read(String source) throws IOException {
		FileDescriptor fd = descriptors.get(source);
		if (fd != null) {
			long offset = Long.parseLong(source.substring(source.lastIndexOf('@') + 1));
			// positional reads, so the descriptor's own position stays where the caller left it
			FileChannel file = new FileInputStream(fd).getChannel();
			ByteBuffer bytes = ByteBuffer.allocate((int) (file.size() - offset));
			while (bytes.hasRemaining() && file.read(bytes, offset + bytes.position()) > 0) {
			}
			return bytes.array();
		}
		Uri uri = Uri.parse(source);
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			try (InputStream in = new URL(source).openStream()) {
				return in.readAllBytes();
			}
		}
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			return Files.readAllBytes(Paths.get(uri.getPath()));
		}
		throw new IOException("cannot open " + source);
	}

	/** The duration in ms from the movie header box, moov/mvhd (version 0 or 1). */
	private static int duration(ByteBuffer in) throws IOException {
		try {
			while (true) {
				int start = in.position();
				long size = in.getInt() & 0xffffffffL;
				byte[] type = new byte[4];
				in.get(type);
				String name = new String(type, StandardCharsets.US_ASCII);
				if (name.equals("mvhd")) {
					int version = in.getInt() >>> 24;
					in.position(in.position() + (version == 1 ? 16 : 8));
					long timescale = in.getInt() & 0xffffffffL;
					long duration = version == 1 ? in.getLong() : in.getInt() & 0xffffffffL;
					return (int) (duration * 1000 / timescale);
				} else if (!name.equals("moov")) {
					if (size < 8 || start + size > in.limit()) {
						throw new IOException("not an MP4 file");
					}
					in.position((int) (start + size));
				}
			}
		} catch (BufferUnderflowException | ArithmeticException e) {
			throw new IOException("no movie header", e);
		}
	}

	/** A file of the MP4 family with no tracks: ftyp with the brand given, then moov/mvhd. */
	public static byte[] movie(String brand, long millis) {
		ByteBuffer movie = ByteBuffer.allocate(16 + 8 + 108);
		movie.putInt(16).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put(brand.getBytes(StandardCharsets.US_ASCII)).putInt(0);
		movie.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
		movie.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000)
				.putInt((int) millis);
		return movie.array();
	}
}
