/*
 * Full-screen player for a tutorial video streamed with the Media3 ExoPlayer. onCreate builds the
 * layout, fills the URL field with the default file, starts a background probe for a file in the
 * device language and calls initMedia. initMedia creates a player with software-first decoders and
 * custom HTTP settings, then starts playback from the field's URL. The player lives only in the
 * PlayerView, and the lifecycle methods fetch it from there to pause, resume and release it. The
 * end of playback, the exit button and the back key each reset the requested orientation and
 * finish the activity.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStream extends Activity
{
	private EditText 		url;
	private ImageButton		play;
	private ImageButton		stop;
	private TextView 		mediaInfo;
	private TextView 		mediaTime;
	private TextView 		mediaTimeElapsed;
	private ImageView 		logo;
	private ProgressDialog 	loading;
	/**
	 * Holds the only reference to the ExoPlayer; onPause, onStop, onResume, onDestroy and
	 * exitPlayer reach the player through getPlayer.
	 */
	private PlayerView	vv;
	private ProgressBar 	progress;
	private Vibrator 		vibrator;
	private CountDownTimer 	timer;
	private int				countTicks = 0;

	private static final int DIALOG_NO_CONNECTION 	= 1;

	private boolean 		readyToPlay;
	
    /**
     * URL currently played; it starts as the default and is replaced by switchMedia when the
     * language probe succeeds.
     */
    private String          urlString = "";
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Allows sensor rotation only while the video is open; exitPlayer and the end-of-playback
		// handler request portrait or unspecified again.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		setContentView(R.layout.media);
		
		// Apply window insets
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
			// Pads by the system bars and raises the bottom edge by the keyboard height when that
			// is larger; for example, a 48 px bar and an 800 px keyboard give bottom padding 800.
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
			
			v.setPadding(systemBars.left, systemBars.top, 
						systemBars.right, Math.max(systemBars.bottom, ime.bottom));
			return insets;
		});
		
        getWindow().setWindowAnimations(android.R.style.Animation_Toast);

		final ImageButton exitButton = (ImageButton)findViewById(R.id.exitButton);
        // The exit button is optional in the layout; without it, only the back key or the end of
        // playback closes the screen.
        if (exitButton!=null) 
        	exitButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						exitPlayer();						
					}
				});

		vv = (PlayerView) findViewById(R.id.videoView1);
		url = (EditText) findViewById(R.id.mediaURL);
        urlString = "https://media.receiptkeeper.example/secure/videos/tutorial/EN_receiptkeeper_tutorial_android_new.mp4";
		// initMedia parses the field text, not urlString, so the field must be filled before
		// initMedia runs.
		url.setText("https://media.receiptkeeper.example/secure/videos/tutorial/EN_receiptkeeper_tutorial_android_new.mp4");
		// Switch to the tutorial in the device language if the server has it
		new Thread(() -> {
			// Built from the upper-cased device language, so "de" gives a "DE_" file name; on an
			// English device this equals the default URL.
			String urlString = "https://media.receiptkeeper.example/secure/videos/tutorial/" + 
				Locale.getDefault().getLanguage().toUpperCase() + 
				"_receiptkeeper_tutorial_android_new.mp4";
			HttpURLConnection connection = null;
			// Runs off the main thread because Android forbids network calls there;
			// getResponseCode sends the request and waits up to 10 s to connect and 15 s to read.
			try {
				URL url = new URL(urlString);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(15000);
				// Only a 200 reply switches the media, posted to the UI thread because switchMedia
				// touches views and the player; any other code or exception keeps the default
				// playing.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					runOnUiThread(() -> switchMedia(urlString));
				}
			} catch (Exception ex) {
				// Ignore; keep default already used
			} finally {
				if (connection != null) try { connection.disconnect(); } catch (Exception ignore) {}
			}
		}).start();

		vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
		initMedia(getCurrentFocus());
	}
	
    /**
     * Gets the state of Airplane Mode.
     *
     * @param context
     *
     * @return true if enabled.
     */
	@SuppressWarnings("deprecation")
	private static boolean isAirplaneModeOn(Context context) 
	{
		return (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) !=0);
    }


	public void initMedia(View view) 
	{
    	// hide keyboard if it has been activated
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(url.getWindowToken(), 0);


        // Parses the URL field, which onCreate filled with the default file before calling this.
        Uri myUri = Uri.parse(url.getText().toString());
		String ua = "ReceiptKeeper-Android/291";

		// Renderers factory with decoder fallback, ordering software decoders before hardware ones.
		MediaCodecSelector selector = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
			// Keeps the default decoder list but sorts software decoders first. Boolean.compare
			// puts false before true, and the stable sort keeps each group's order, so [hwA, swB,
			// hwC] becomes [swB, hwA, hwC].
			List<MediaCodecInfo> list = MediaCodecSelector.DEFAULT
					.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
			ArrayList<MediaCodecInfo> arr = new ArrayList<>(list);
			arr.sort((a, b) -> {
				return Boolean.compare(a.hardwareAccelerated, b.hardwareAccelerated);
			});
			return arr;
		};

		// Decoder fallback lets the player try the next decoder in that list if one fails to
		// initialise; extension renderers are preferred over built-in ones when present.
		DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
				.setEnableDecoderFallback(true)
				.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
				.setMediaCodecSelector(selector);

		// HTTP data source with headers and redirect handling.
		DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
				.setUserAgent(ua)
				.setAllowCrossProtocolRedirects(true)
				.setConnectTimeoutMs(15_000)
				.setReadTimeoutMs(30_000);
		// Default request headers
		Map<String, String> defaultHeaders = new HashMap<>();
		// Favours video types, then generic binary, then anything else. Cross-protocol redirects
		// are allowed above, so a hop between HTTP and HTTPS is followed.
		defaultHeaders.put("Accept", "video/*,application/octet-stream;q=0.9,*/*;q=0.8");
		httpFactory.setDefaultRequestProperties(defaultHeaders);

		DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(httpFactory);

		// A new player is built on each call, and its only holder is vv, set below.
		ExoPlayer player = new ExoPlayer.Builder(this)
				.setRenderersFactory(renderersFactory)
				.setMediaSourceFactory(mediaSourceFactory)
				.build();

		player.addListener(new Player.Listener() {
			@Override
			public void onPlayerError(PlaybackException error) {
				// Show a diagnostic toast describing the error.
				Log.e("MediaStream", "Playback error", error);

				// Starts from the error code name and adds detail from the direct cause (named
				// root here), then from the deepest cause (current).
				String message = error.getErrorCodeName();
				Throwable root = error.getCause();
				// Walk to root cause for clearer message
				Throwable current = root;
				// Stops at a cause whose getCause is null or itself, which guards against a
				// self-referencing chain.
				while (current != null && current.getCause() != null && current.getCause() != current) {
					current = current.getCause();
				}

				// Decoder initialisation failures add the codec name, diagnostics and MIME type
				// when known.
				if (root instanceof MediaCodecRenderer.DecoderInitializationException) {
					MediaCodecRenderer.DecoderInitializationException e = (MediaCodecRenderer.DecoderInitializationException) root;
					StringBuilder sb = new StringBuilder(message);
					if (e.codecInfo != null) sb.append(" codec=").append(e.codecInfo.name);
					if (e.diagnosticInfo != null) sb.append(" diag=").append(e.diagnosticInfo);
					if (e.mimeType != null) sb.append(" mime=").append(e.mimeType);
					message = sb.toString();
				} else if (root instanceof HttpDataSource.HttpDataSourceException) {
					HttpDataSource.HttpDataSourceException e = (HttpDataSource.HttpDataSourceException) root;
					// A bad HTTP status adds the code and URL to the toast; the response headers
					// go to Logcat only.
					if (e instanceof HttpDataSource.InvalidResponseCodeException) {
						HttpDataSource.InvalidResponseCodeException ic = (HttpDataSource.InvalidResponseCodeException) e;
						// Include code and URL in toast, log headers to Logcat
						message += " HTTP=" + ic.responseCode + " url=" + ic.dataSpec.uri;
						if (ic.headerFields != null) {
							Log.e("MediaStream", "HTTP headers: " + ic.headerFields.toString());
						}
					} else if (e.getCause() != null) {
						// Generic HTTP data source error: include underlying cause type
						message += " netCause=" + e.getCause().getClass().getSimpleName();
					} else if (e.dataSpec != null && e.dataSpec.uri != null) {
						message += " url=" + e.dataSpec.uri;
					}
				} else if (root != null) {
					// Include simple class name plus message
					message += " cause=" + root.getClass().getSimpleName();
					if (root.getMessage() != null) message += " msg=" + root.getMessage();
				}
				// Also append root cause if it is different and has a message
				if (current != null && current != root && current.getMessage() != null) {
					message += " root=" + current.getClass().getSimpleName() + ":" + current.getMessage();
				}
				Toast.makeText(MediaStream.this, "Playback error: " + message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onPlaybackStateChanged(int state) {
				// At the end of the video the player stops, the orientation is restored (phones
				// are set to portrait only if not already portrait) and the activity finishes;
				// release happens later in onDestroy.
				if (state == Player.STATE_ENDED) {
					player.stop();
					if (getResources().getBoolean(R.bool.isTablet)) // tablets may use any orientation
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
					else if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) 
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					finish();
				}
			}
		});

		vv.setPlayer(player);

        String contentType = "video/mp4";

		// The MIME type is set explicitly so the player need not infer the container from the URL;
		// switchMedia builds its item without it.
		MediaItem mediaItem = new MediaItem.Builder()
				.setUri(myUri)
				.setMimeType(contentType)
				.build();
		player.setMediaItem(mediaItem);
        // prepare starts loading, and playback begins once the player is ready because startPlayer
        // sets playWhenReady.
        player.prepare();

		startPlayer(player);
	}

	// Switches playback to the given URL
    private void switchMedia(String newUrl) {
        try {
            urlString = newUrl;
            // Update the EditText field
            url.setText(urlString);

            // Switch ExoPlayer media item in-place
            ExoPlayer player = (ExoPlayer) vv.getPlayer();
            // There is nothing to switch if no player is attached to the view.
            if (player == null) return;

            Uri myUri = Uri.parse(urlString);
            MediaItem item = MediaItem.fromUri(myUri);
            // Replaces the current item and starts from position 0, so on success the tutorial
            // restarts even if the default file had begun playing.
            player.setMediaItem(item, 0L);
            player.prepare();
            startPlayer(player);
        } catch (Exception e) {
            Log.e("MediaStream", "Failed to switch media", e);
        }
    }
	
    /**
     * Null-safe helpers used by the lifecycle methods; they only toggle playWhenReady, so pausing
     * keeps the position and resuming continues from it.
     */
    public static void startPlayer(ExoPlayer player) {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

	public static void pausePlayer(ExoPlayer player) {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

	public static void releaseExoPlayer(ExoPlayer player) {
		if (player != null) {
			player.release();
		}
	}

    @Override
    public void onBackPressed() {
        // super finishes the activity first; exitPlayer then pauses, resets the orientation and
        // calls finish as well.
        super.onBackPressed();
		exitPlayer();
    }
    
    @Override
    protected void onPause() 
	{
		super.onPause();
		// Both onPause and onStop pause; onResume restarts and onDestroy releases, all through
		// vv's player.
		pausePlayer((ExoPlayer) vv.getPlayer());
    }

    @Override
    protected void onStop() 
	{
		super.onStop();
		pausePlayer((ExoPlayer) vv.getPlayer());
    }

    @Override
    protected void onDestroy()
	{
		super.onDestroy();
		releaseExoPlayer((ExoPlayer) vv.getPlayer());
    }

	@Override
    protected void onResume()
	{
        super.onResume();
		startPlayer((ExoPlayer) vv.getPlayer());
    }

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
		else if (config.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	public void exitPlayer()
	{
		pausePlayer((ExoPlayer) vv.getPlayer());
		// Unlike the end-of-playback handler, this sets portrait on phones unconditionally.
		if (getResources().getBoolean(R.bool.isTablet)) // tablets may use any orientation
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		finish();
	}
}
