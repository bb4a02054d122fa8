package com.quadarex.lagucakmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs one intent at a time on a worker thread, while onStartCommand and onDestroy
 * run on the main thread; fields read across both are volatile for that reason.
 */
public class Audioplayer_1582257840_97ee5f56ed_PlaylistManager extends IntentService {

	/**The current playlist.*/
	private static Playlist currentPlaylist;
		
	/**Manager for sending local broadcasts*/
	private LocalBroadcastManager broadcastManager;
	
	/**The loader instance*/
	private volatile Playlist.PlaylistLoader loader;
	
	/**The expander instance*/
	private volatile Playlist.PlaylistExpander expander;
	
	/**Should all operations in progress be cancelled?*/
	private volatile boolean cancelled;
	
	/**The operational state of the playlist manager.*/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Create an intent to load a playlist from local storage. */
	static Intent createLoadIntent(Context context, String fileName){
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1582257840_97ee5f56ed_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is accepted however old it is.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/** Action to load a playlist from local storage. */
	final static String ACTION_LOAD = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.action.LOAD";
	
	/**Action to expand tracks in the playlist from resource arrays.*/
	final static String ACTION_EXPAND = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.action.EXPAND";
	
	/**Action to save a playlist to local storage.*/
	final static String ACTION_SAVE = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.action.SAVE";
	
	/**Action to stop all playlist-related actions.*/
	final static String ACTION_CANCEL = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.action.CANCEL";
	
	/**Action to be used as a filter for the local broadcast when a playlist has been loaded.*/
	final static String BROADCAST_PLAYLIST_LOADED = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**Action to be used as a filter for the local broadcast when a playlist has not been loaded.*/
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**Action to be used as a filter for the local broadcast when a playlist has been expanded.*/
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**Action to be used as a filter for the local broadcast when a playlist has been saved.*/
	final static String BROADCAST_PLAYLIST_SAVED = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Action to be used as a filter for the local broadcast when a playlist operation failed or was cancelled.*/
	final static String BROADCAST_ERROR = "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.broadcast.ERROR";
	
	/** Status code describing the outcome of a playlist operation.*/
	final static String EXTRA_STATUS = "com.quadarex.lagucakmad.PlaylistManager.extra.STATUS";

	/**Extra containing a file system name to load a playlist from or save a playlist to.*/
	final static String EXTRA_FILENAME = "com.quadarex.lagucakmad.PlaylistManager.extra.FILENAME";

	/**Extra containing the id of a resource with data to load to construct track items in a playlist.*/
	final static String EXTRA_FILES_RES_ID = "com.quadarex.lagucakmad.PlaylistManager.extra.FILES_RES_ID";
	
	/**Extra containing the id of a resource with data to load to construct track items in a playlist.*/
	final static String EXTRA_TITLES_RES_ID = "com.quadarex.lagucakmad.PlaylistManager.extra.TITLES_RES_ID";
	
	/**Extra containing the id of a resource with data to load to construct track items in a playlist.*/
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.quadarex.lagucakmad.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**Extra containing the id of a resource with data to load to construct track items in a playlist.*/
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.quadarex.lagucakmad.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**How long the locally stored copy is considered valid before it is considered out of date.*/
	final static String EXTRA_MAX_AGE_MILLISECS = "com.quadarex.lagucakmad.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**Extra containing an identification string of a playlist.*/
	final static String EXTRA_PLAYLIST_ID = "com.quadarex.lagucakmad.PlaylistManager.extra.PLAYLIST_ID";
	
	/**Should a playlist be saved to local storage right after successfully expanding it?*/
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.quadarex.lagucakmad.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**Common prefix of this playlist manager's identifiers.*/
	public static String getPreferenceName() {
		// The trailing dot makes this a prefix; the shared preferences store itself is opened
		// under the same name without the dot.
		return "com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager.";
	}
	
	/**Key in a shared preferences store used to store the status of the operational state of the playlist manager.*/
	private final static String KEY_STATUS = "STATUS";
	
	
	public Audioplayer_1582257840_97ee5f56ed_PlaylistManager() {
		super("Audioplayer_1582257840_97ee5f56ed_PlaylistManager");
	}
	
	
	/**Loads a saved playlist from local storage unless it is older than maxAgeMillisec.*/
	private Playlist loadPlaylist(String filename, long maxAgeMillisec){
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		// A freshly constructed object is never null, so this guard never returns early.
		if(this.loader == null) return playlist;
		try {			
			// Taken before loading so the age check is measured against when loading began, not
			// when it finished.
			long loadStartedTime = System.currentTimeMillis();
			
			// load playlist from local storage
			this.loader.load(this, filename);
			
			if(this.loader.isCancelled() || this.loader.hasFailed()){
				// playlist loading was cancelled or did not succeed.
				return playlist;
			}
			
			//check if loaded playlist is out of date
			long timeSinceSaved = loadStartedTime - this.loader.timestamp;
			// A negative age means the saved time lies in the future, which is also treated as
			// stale. With maxAge 86400000 (a day) and 90000000 ms since saving, the playlist is
			// rejected.
			if(maxAgeMillisec > 0 && (timeSinceSaved < 0 || timeSinceSaved > maxAgeMillisec)){
				// A stale playlist returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with
				// status STALE.
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// get the loaded playlist
			playlist = this.loader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			
			// hand the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass;
			// swapping the order would not compile.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**Read the status of the playlist manager.*/
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null && sp.contains(KEY_STATUS)){
			// valueOf throws if the stored string matches no PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus pmStatus = readStatus(contextWrapper);
		return  pmStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**Sets the playlist that is managed by this PlaylistManager.*/
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
	
	/**Save the playlist to local storage.*/
	private void savePlaylist(Playlist playlist, String filename){
		// Null or empty input sets ERROR_SAVING and broadcasts an error without touching storage.
		if(playlist == null || filename == null || "".equals(filename)){
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		} 
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// set up a saving task to store the current playlist
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null ) return;
						
		try {
			this.loader.save(this, filename);			
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status and the persisted one in step so the static readStatus helpers
	 * see the same state from other components.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);                
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
	}
	
	/**Write the status of the playlist manager.*/
	private void writeStatus(String key, PlaylistStatus status){
		// save the status in the shared preferences under the given key.
		SharedPreferences sp = this.getSharedPreferences("com.quadarex.lagucakmad.Audioplayer_1582257840_97ee5f56ed.PlaylistManager", Context.MODE_PRIVATE);
		if(sp != null){
			SharedPreferences.Editor spe = sp.edit();
			if(spe != null){
				spe.putString(key, status.name());
	        	// commit writes synchronously, so the status is on disk before the next broadcast
	        	// goes out.
	        	spe.commit();
	        }
		}
	}
	
    /**Broadcast an error with the current status.
     * @param filename the name of the playlist file concerned. Optional.
     * @param playlistId the id of the playlist concerned. Optional.
     */
    private void broadcastError(String filename, String playlistId) {    	
    	Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call, so setStatus must always precede
        // broadcastError.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
            	    
        broadcastManager.sendBroadcast(localIntent);			
    }

    @Override
	public void onCreate() {
		super.onCreate();
		
		//initialise manager for local broadcasts in the app
	    this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Tell running tasks to stop
		if(this.status != PlaylistStatus.SAVING 
		&& this.loader != null && (this.loader.isPending() || this.loader.isRunning())){
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())){
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/** The IntentService calls this method from the default worker thread with the intent that started the service.
	 * When this method returns, IntentService stops the service, as appropriate.*/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (1000 * 3600 * 24 = 86400000 ms) only when the extra is
				// absent; createLoadIntent always sets 0.
				final long maxAgeMillisec = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								1000 * 3600 * 24); // a day
				// set up variable to be used for broadcast below
				Playlist playlist = null;
				
				if(fileName != null && !"".equals(fileName)){
					playlist = loadPlaylist(fileName, maxAgeMillisec);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				/* 
				* Is the operation being cancelled?
				*/
				if(this.cancelled || (this.loader != null && this.loader.isCancelled())
				|| (this.expander != null && this.expander.isCancelled()) ){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} 

				/* 
				 * Broadcast the result of this operation 
				 */
				if(playlist != null){
					//  Loaded successfully.
					if (playlist != null) {
	
						Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				                            
				        // Set the instance variable below so that whoever calls getCurrentPlaylist() gets what they want
				        currentPlaylist = playlist;
				        localIntent.putExtra(EXTRA_FILENAME, fileName);
				        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				                            
				        broadcastManager.sendBroadcast(localIntent);
				    }
				}
				 else {
					 // no playlist was loaded
				    Intent localIntent = new Intent();
			        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        localIntent.putExtra(EXTRA_STATUS, status.name());
			        localIntent.putExtra(EXTRA_FILENAME, fileName);

			        broadcastManager.sendBroadcast(localIntent);			
				}
				return;
			} // end ACTION_LOAD
			
			/*-------------------------------------------------------------
			 * Expand the tracks in the playlist
			 */
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// there must be a playlist to expand
				final Playlist initialPL = currentPlaylist;
				if(initialPL == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String plId = initialPL.id;

				// Missing extras default to 0, which is not a valid resource id, and
				// getStringArray then throws.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name (null) still passes this test; savePlaylist then rejects it
				// with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, initialPL.id);
					return;
				} else if(initialPL != null){
					final Resources resources = this.getResources();
					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(initialPL.id, initialPL.title);
						if(this.expander != null){
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							this.expander.author = initialPL.author;
							this.expander.info = initialPL.info;
							this.expander.annotation = initialPL.annotation;
							this.expander.location = initialPL.location;
							playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				/* 
				 * Is the operation being cancelled?
				 */
				if(this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plId);
					return;
				} 

				/* 
				 * Broadcast the result of this operation 
				 */
				if(playlist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is handed the expanded playlist, which currentPlaylist
					// becomes too.
					AudioService.onPlaylistExpanded(playlist);
					
					Intent localIntent = new Intent();
			        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        				
			        // Set the playlist object as an instance of this class
			        currentPlaylist = playlist;
			        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        
			        broadcastManager.sendBroadcast(localIntent);
					
					// Saving happens only after the EXPANDED broadcast, so receivers may see
					// EXPANDED before SAVING begins.
					if(saveAfterExpanding){
						this.savePlaylist(playlist, fileName);
					}
					
				}  else { // expander failed somehow
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
				return;
			} // end ACTION_EXPAND
			
			/*------------------------------
			 * Store the playlist locally.
			 */
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist may overwrite this with ERROR_SAVING when there is no playlist or
				// file name.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} //end ACTION_SAVE

			/*-----------------------------------------
			 * Cancel ongoing and scheduled operations.
			 */
			if (ACTION_CANCEL.equals(action)) {
				// do nothing here. 
				// The onStartCommand method handles this command.
				return; 
			}
        	
		} // end if intent != null
	} // end onHandleIntent

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*-----------------------------------------
		 * Cancel ongoing and scheduled operations.
		 */
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Runs on the main thread while onHandleIntent may be busy; the flag and cancelled
			// states are how the worker notices.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
	    	// stopSelf here also drops queued intents once the service is destroyed.
	    	stopSelf();
		} 
		return super.onStartCommand(intent, flags, startId);
	}
	
}
