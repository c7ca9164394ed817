/*
 * Fetches one address in the background and collects the stream addresses in the .m3u or .pls text
 * it returns. On the main thread it reports a read failure (code -1) or an empty result (code -3)
 * through onMessage, then always passes the result, possibly empty, to onResult.
 */
package app.quatalor.shariahmp3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote .m3u or .pls playlist in the background and reports its
 * addresses on the main thread.
 */
final class PlaylistResultLoader extends AsyncTask<String, Void, PlaylistResult> {

	interface ResultCallback {
		void onResult(PlaylistResult result);

		void onMessage(String message, int code);
	}

	private final Context context;
	private final ResultCallback callback;
	private IOException failure;

	PlaylistResultLoader(Context context, ResultCallback callback) {
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected PlaylistResult doInBackground(String... urls) {
		PlaylistResult result = new PlaylistResult();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					// .pls: "FileN=address"; .m3u: every line that is not a comment
					if (line.matches("(?i)file\\d+=.*"))
						result.addresses.add(line.substring(line.indexOf('=') + 1).trim());
					else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*"))
						result.addresses.add(line);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException ioe) {
			failure = ioe;
		}
		return result;
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (failure != null)
			callback.onMessage(context.getString(R.string.unable_to_read_playlist), -1);
		else if (result.addresses.isEmpty())
			callback.onMessage(context.getString(R.string.playlist_has_no_address), -3);
		callback.onResult(result);
	}
}
