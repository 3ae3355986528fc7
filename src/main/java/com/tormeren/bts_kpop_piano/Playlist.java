package com.tormeren.bts_kpop_piano;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its metadata and its tracks. files, titles, descriptions and trackTypes line up by
 * index, one entry per track.
 */
public class Playlist {

	public String id;
	public String title;
	public String artist;
	public String album;
	public String coverArt;
	public String genre;
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;

	/**
	 * Saves a playlist to, and loads one from, a file private to the app. The file holds the time
	 * it was saved, the six metadata strings, then the four track arrays. A string is its UTF-8
	 * length and bytes, an array its length and strings; a length of -1 stands for null.
	 */
	public static class PlaylistLoader {

		public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

		/**
		 * Another thread may set CANCELLED at any time. The loader only moves on from the state it
		 * expects, so a CANCELLED is never overwritten.
		 */
		public volatile State state = State.PENDING;
		/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file name. A missing file throws FileNotFoundException and one that cannot be
		 * read IOException. A cancel stops the read at the next step, and nothing read is kept.
		 */
		public void load(Context context, String name) throws IOException {
			if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
				return;
			}
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
				long savedAt = in.readLong();
				Playlist p = new Playlist();
				p.id = readString(in);
				p.title = readString(in);
				p.artist = readString(in);
				p.album = readString(in);
				p.coverArt = readString(in);
				p.genre = readString(in);
				String[][] tracks = new String[4][];
				for (int i = 0; i < tracks.length; i++) {
					if (isCancelled()) {
						return;
					}
					tracks[i] = readStrings(in);
				}
				p.files = tracks[0];
				p.titles = tracks[1];
				p.descriptions = tracks[2];
				p.trackTypes = tracks[3];
				if (STATE.compareAndSet(this, State.RUNNING, State.DONE)) {
					timestamp = savedAt;
					playlist = p;
				}
			} catch (IOException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		/**
		 * Writes the playlist, stamped with the current time, to the file name. A save is not
		 * stopped by a cancel.
		 */
		public void save(Context context, String name) throws IOException {
			STATE.compareAndSet(this, State.PENDING, State.RUNNING);
			DataOutputStream out = null;
			try {
				out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
				long now = System.currentTimeMillis();
				out.writeLong(now);
				writeString(out, playlist.id);
				writeString(out, playlist.title);
				writeString(out, playlist.artist);
				writeString(out, playlist.album);
				writeString(out, playlist.coverArt);
				writeString(out, playlist.genre);
				writeStrings(out, playlist.files);
				writeStrings(out, playlist.titles);
				writeStrings(out, playlist.descriptions);
				writeStrings(out, playlist.trackTypes);
				out.flush();
				timestamp = now;
				STATE.compareAndSet(this, State.RUNNING, State.DONE);
			} catch (IOException e) {
				STATE.compareAndSet(this, State.RUNNING, State.FAILED);
				throw e;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		/**
		 * Returns the playlist that load read, or the one given to the constructor. Null after a
		 * load that was cancelled or failed.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			if (s == null) {
				out.writeInt(-1);
			} else {
				byte[] bytes = s.getBytes("UTF-8");
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			int length = in.readInt();
			if (length < 0) {
				return null;
			}
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			return new String(bytes, "UTF-8");
		}

		private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
			if (strings == null) {
				out.writeInt(-1);
			} else {
				out.writeInt(strings.length);
				for (String s : strings) {
					writeString(out, s);
				}
			}
		}

		private static String[] readStrings(DataInputStream in) throws IOException {
			int length = in.readInt();
			if (length < 0) {
				return null;
			}
			String[] strings = new String[length];
			for (int i = 0; i < length; i++) {
				strings[i] = readString(in);
			}
			return strings;
		}
	}

	/**
	 * Builds a new playlist from an id, a title, the metadata fields and the tracks, which
	 * addTracks appends to. cancel() may be called from another thread; build() then returns null.
	 */
	public static class PlaylistExpander {

		public String artist;
		public String album;
		public String coverArt;
		public String genre;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;
		private final String id;
		private final String title;
		private final AtomicReference<PlaylistLoader.State> state =
				new AtomicReference<PlaylistLoader.State>(PlaylistLoader.State.PENDING);

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Appends the tracks of the four arrays to those already held. Does nothing once
		 * cancelled.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			state.compareAndSet(PlaylistLoader.State.PENDING, PlaylistLoader.State.RUNNING);
			if (isRunning()) {
				this.files = append(this.files, files);
				this.titles = append(this.titles, titles);
				this.descriptions = append(this.descriptions, descriptions);
				this.trackTypes = append(this.trackTypes, trackTypes);
			}
			return this;
		}

		/**
		 * Returns the new playlist, or null if the expander was cancelled.
		 */
		public Playlist build() {
			PlaylistLoader.State s = state.get();
			if (s == PlaylistLoader.State.CANCELLED || !state.compareAndSet(s, PlaylistLoader.State.DONE)) {
				return null;
			}
			Playlist p = new Playlist();
			p.id = id;
			p.title = title;
			p.artist = artist;
			p.album = album;
			p.coverArt = coverArt;
			p.genre = genre;
			p.files = files;
			p.titles = titles;
			p.descriptions = descriptions;
			p.trackTypes = trackTypes;
			return p;
		}

		public void cancel() {
			state.set(PlaylistLoader.State.CANCELLED);
		}

		public boolean isCancelled() {
			return state.get() == PlaylistLoader.State.CANCELLED;
		}

		public boolean isRunning() {
			return state.get() == PlaylistLoader.State.RUNNING;
		}

		public boolean isPending() {
			return state.get() == PlaylistLoader.State.PENDING;
		}

		private static String[] append(String[] held, String[] added) {
			if (held == null) {
				return added;
			}
			if (added == null) {
				return held;
			}
			String[] all = Arrays.copyOf(held, held.length + added.length);
			System.arraycopy(added, 0, all, held.length, added.length);
			return all;
		}
	}
}
