/*
 * Keeps a playlist's header fields and its ordered tracks, and moves a playlist between memory and
 * app-private files. PlaylistFile writes a format tag, the save time, six header fields and a
 * counted list of four-field tracks, and reads them back in that same order. Its mode changes only
 * through a compare-and-set, so another thread can set CANCELLED and a load or save sees it
 * between tracks. PlaylistBuilder fills a new playlist from parallel arrays of track fields and
 * copies the header in only when build runs without a cancel.
 */
package app.quatalor.shariahmp3;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: its header and its tracks, in order.
 */
public class Playlist {

	String id;
	String title;
	String description;
	String subtitle;
	String coverImage;
	String author;
	/**
	 * List order is play order; load and addTracks append to it.
	 */
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * A playlist saved in the app's files, with the time it was saved.
	 */
	static class PlaylistFile {

		enum FileMode { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * Written first and compared first on load, so a file with any other leading string fails
		 * with an IOException before any other field is read.
		 */
		private static final String FORMAT = "app.quatalor.shariahmp3.Playlist 1";
		private static final AtomicReferenceFieldUpdater<PlaylistFile, FileMode> MODE =
				AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, FileMode.class, "mode");

		volatile FileMode mode = FileMode.IDLE; // Set to CANCELLED from another thread to stop
		long timestamp; // When the file was saved
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String filename) throws IOException {
			if (!enter(FileMode.LOADING))
				return;
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				if (!FORMAT.equals(in.readUTF()))
					throw new IOException(filename + " is not a playlist file");
				timestamp = in.readLong();
				Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				loaded.description = in.readUTF();
				loaded.subtitle = in.readUTF();
				loaded.coverImage = in.readUTF();
				loaded.author = in.readUTF();
				// Reading stops after the count that save wrote, or earlier on a cancel, and then
				// finish leaves the mode at CANCELLED. Java evaluates arguments left to right, so
				// the four strings arrive as title, path, description and track type, the order
				// save wrote them.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
					loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				playlist = loaded;
				finish();
			} catch (IOException ioe) {
				mode = FileMode.FAILED;
				throw ioe;
			}
		}

		void save(Context context, String filename) throws IOException {
			if (!enter(FileMode.SAVING))
				return;
			timestamp = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				out.writeUTF(FORMAT);
				out.writeLong(timestamp);
				// Nulls are written as empty strings, so a playlist loaded back has empty fields
				// where the saved one had null.
				for (String field : new String[] { playlist.id, playlist.title, playlist.description,
						playlist.subtitle, playlist.coverImage, playlist.author })
					out.writeUTF(text(field));
				// The full count is written before any track, so a cancel part way leaves fewer
				// tracks than the count says, which is why the file is deleted below.
				out.writeInt(playlist.tracks.size());
				for (AudioItem item : playlist.tracks) {
					if (isCancelled())
						break;
					for (String field : new String[] { item.title, item.path, item.description, item.trackType })
						out.writeUTF(text(field));
				}
			} catch (IOException ioe) {
				mode = FileMode.FAILED;
				throw ioe;
			}
			// Runs after the try block has closed the stream, so the file is deleted only once it
			// is closed.
			if (isCancelled())
				context.deleteFile(filename); // Leave no half written playlist behind
			else
				finish();
		}

		private static String text(String field) {
			return field == null ? "" : field;
		}

		private void finish() {
			enter(FileMode.DONE);
		}

		// Moves to the given mode unless cancelled, so that a cancel is never overwritten
		private boolean enter(FileMode next) {
			FileMode now;
			do {
				now = mode;
				if (now == FileMode.CANCELLED)
					return false;
			} while (!MODE.compareAndSet(this, now, next));
			return true;
		}

		boolean isLoading() {
			return mode == FileMode.LOADING;
		}

		boolean isSaving() {
			return mode == FileMode.SAVING;
		}

		boolean isCancelled() {
			return mode == FileMode.CANCELLED;
		}

		boolean hasFailed() {
			return mode == FileMode.FAILED;
		}

		Playlist createPlaylist(Context context) {
			return playlist;
		}
	}

	/**
	 * Builds a playlist from its header and the arrays of its tracks' fields.
	 */
	static class PlaylistBuilder {

		String description;
		String subtitle;
		String coverImage;
		String author;
		private final Playlist playlist;
		/**
		 * Volatile so a cancel from another thread stops the loop in addTracks.
		 */
		private volatile boolean building, built, cancelled;

		PlaylistBuilder(String id, String title) {
			playlist = new Playlist(id, title);
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			building = true;
			// The bound is files.length, so the other three arrays must be at least as long or an
			// ArrayIndexOutOfBoundsException ends the call.
			for (int i = 0; i < files.length && !cancelled; i++)
				playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			return this;
		}

		// Returns the playlist, or null when building was cancelled
		Playlist build() {
			building = false;
			built = true;
			if (cancelled)
				return null;
			playlist.description = description;
			playlist.subtitle = subtitle;
			playlist.coverImage = coverImage;
			playlist.author = author;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * True only until addTracks or build has run and while no cancel was asked.
		 */
		boolean isPending() {
			return !building && !built && !cancelled;
		}

		boolean isBuilding() {
			return building;
		}
	}
}
