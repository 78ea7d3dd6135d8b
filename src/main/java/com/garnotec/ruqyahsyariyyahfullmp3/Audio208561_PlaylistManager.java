package com.garnotec.ruqyahsyariyyahfullmp3;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// The PlaylistManager is responsible for loading, expanding, and
// saving playlists.
public class Audio208561_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader     loader;
	private volatile Playlist.PlaylistExpander   expander;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so once set, every later
	 * load or expand in this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	// Most recently loaded or expanded playlist, shared with the rest of
	// the app.
	private static Playlist loadedPlaylist;
	
	
	public Audio208561_PlaylistManager() {
		
		super("Audio208561_PlaylistManager");

	} // ctor()
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();

	} // onCreate()
	

	// Cancel any ongoing load or expansion when the service is destroyed.
	@Override
	public void onDestroy() {

		// If SAVING, don't CANCEL the save.
		if ( status != PlaylistStatus.SAVING ) {
			
			if (    this.loader != null
				   && ( this.loader.isRunning()
						|| this.loader.isStarted() ) ) { 

				// The loader is cancelled by writing its state directly; the expander has its own
				// cancel() instead.
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled even during a save, because only the loader is doing the
		// saving.
		if (    this.expander != null
			    && ( this.expander.isRunning()
						|| this.expander.isStarted() ) ) { 

			this.expander.cancel();
		}

		super.onDestroy();

	} // onDestroy()

	
	// Return the most recently loaded playlist, for use outside 
	// PlaylistManager.
	static Playlist getPlaylist() {
		
		return loadedPlaylist;
		
	} // getPlaylist()


	static void setPlaylist( Playlist playlist ) {
		
		loadedPlaylist = playlist;
		
	} // setPlaylist()

	
	private void setStatus( PlaylistStatus status ) {
		
		this.status = status;
		
		// Persist the status so other components can query it.
		SharedPreferences settings = getSharedPreferences( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager", MODE_PRIVATE );
		if ( settings != null ) {
			
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) { 
				
				editor.putString( "STATUS", status.name() );
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows.
				editor.commit();
			}
		}
		
	} // setStatus()
	

	/**
	 * Reads the status persisted by setStatus, so other components can query it without a bound
	 * service. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus( ContextWrapper context ) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager", MODE_PRIVATE );
		if ( ( settings != null ) && settings.contains( "STATUS" ) ) {
				
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks older stored values.
			status = PlaylistStatus.valueOf( settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
		
	} // getStoredStatus()
	
	
	static boolean isExpanding( ContextWrapper context ) {

		PlaylistStatus status = getStoredStatus( context );
		
		return ( status == PlaylistStatus.EXPANDING );
		
	} // isExpanding()
	
	
	static boolean isLoading( ContextWrapper context ) {

		PlaylistStatus status = getStoredStatus( context );
		
		// EXPANDING counts as loading as well, because an expand may end in a save.
		return ( status == PlaylistStatus.LOADING ) 
				   || ( status == PlaylistStatus.EXPANDING );
		
	} // isLoading()
	
	
	static boolean isSaving( ContextWrapper context ) {

		PlaylistStatus status = getStoredStatus( context );
		
		// EXPANDING counts as saving as well, because an expand may end in a save when
		// SAVE_AFTER_EXPANDING is set.
		return ( status == PlaylistStatus.SAVING )
			       || ( status == PlaylistStatus.EXPANDING );
		
	} // isSaving()


	// Load a playlist from file.  Returns null if the file is missing, the
	// playlist is stale, the load was cancelled or failed.
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		
		Playlist playlist = null;
		
		// Make a part of the loader publically accessible only so an ongoing load
		// can be cancelled.
		this.loader = new Playlist.PlaylistLoader();

		if ( this.loader != null ) { 
			
			try {  
			    
				// The time is taken before the load, so a slow load does not make the file look
				// older. Example: a max age of 86,400,000 ms keeps a file modified 23 hours
				// earlier and marks one 25 hours old as STALE.
				long timeNow = System.currentTimeMillis();
				
				this.loader.readFile( this, filename );
				
				if ( !this.loader.isCancelled()
					 && !this.loader.hasError() ) {
					
						// If the playlist is older than the specified age (in milliseconds),
						// mark it as stale.  Otherwise, return the loaded playlist.
						
						long playlistAgeMillisecs = ( timeNow -  this.loader.timestamp );
						
						// Zero or a negative max age means no age limit.
						if ( maxAgeMillisecs <= 0 ) { 
							
							// No age limit, load the playlist as is.
							playlist = this.loader.createPlaylist( this );
							this.setStatus( PlaylistStatus.FRESH );
						}
						else if ( ( playlistAgeMillisecs >= 0 )
								     && ( playlistAgeMillisecs <= maxAgeMillisecs ) ) { 
						
							// Playlist not too old, load it.
							playlist = this.loader.createPlaylist( this );
							this.setStatus( PlaylistStatus.FRESH );
						}
						else { 							
					
							// Playlist is stale.
							this.setStatus( PlaylistStatus.STALE );
						}
					} // if ( !loader.isCancelled() )
				else if ( this.loader.hasError() ) {
					this.setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException fe ) {
				
				// A missing file is reported as NOT_FOUND, not as an error, and the method returns
				// null.
				this.setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException ioe ) {
			    
			    ioe.printStackTrace();			   
				this.setStatus( PlaylistStatus.ERROR_LOADING );
			}
			
		} // if ( loader != null )
		
		return playlist;
		
	} // loadPlaylist()
	

	// Save the playlist to the given file and broadcast the result.
	private void savePlaylist( Playlist playlist, String filename ) {
		
		if ( ( playlist != null ) 
			 && ( filename != null )
			 && !"".equals( filename ) ) {
				
			// The status is set before the loader is created, so onDestroy sees SAVING and does
			// not cancel the save.
			this.setStatus( PlaylistStatus.SAVING );
			
			// Make a part of the loader publically accessible only so an ongoing save can 
			// be cancelled.
			
			this.loader = new Playlist.PlaylistLoader( playlist );
			
			if ( this.loader == null ) {
				
				return;
			}

			try { 
				
				this.loader.writeFile( this, filename );
				
				this.setStatus( PlaylistStatus.SAVED );							
				
				Intent plsSavedIntent = new Intent();
				plsSavedIntent.setAction( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				plsSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
				plsSavedIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename );
				this.sendBroadcast( plsSavedIntent );
				
				return;
			} 
		    catch ( IOException ioe ) {
		    	
			    ioe.printStackTrace();
		    }
			
		} // if ( playlist != null )
		
		// Reached when the arguments are invalid, when the loader is null, or after an
		// IOException; a successful save returns before this point.
		this.setStatus( PlaylistStatus.ERROR_SAVING );
		this.broadcastError( filename, null );
		
	} // savePlaylist()

	
	private void broadcastError( String filename, String uuid )
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.ERROR" );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Sends the current status, so it must be set before the call for the broadcast to name
		// the right failure.
		errorIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", this.status.name() );
		if ( filename != null ) { 
			
			errorIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename );
		}
		if ( uuid != null ) {
			
			errorIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", uuid );	
		}
		this.sendBroadcast( errorIntent );
		
	} // broadcastError()
	

	@Override
	protected void onHandleIntent( Intent intent ) {
			
		if ( intent != null ) {
		
			String action = intent.getAction();
			
			if ( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.LOAD".equals( action ) ) {
			
				this.setStatus( PlaylistStatus.LOADING );
				
				final String filename = 
						intent.getStringExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME" );
						
				// Default maximum playlist age = 1 day (86,400,000 milliseconds).
				final long maxAgeMillisecs = 
						intent.getLongExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l );
				
				if ( ( filename != null )
					 && !"".equals( filename ) ) {
						
					final Playlist playlist = this.loadPlaylist( filename, maxAgeMillisecs );

					// Cancel takes "precedence," i.e. no broadcasts if cancelled.
					if ( this.cancelled 
							 || ( ( this.loader != null ) && this.loader.isCancelled() )
							 || ( ( this.expander != null ) && this.expander.isCancelled() ) ) { 
							
						this.setStatus( PlaylistStatus.CANCELLED_LOADING );
						this.broadcastError( filename, null );
					}
					else if ( playlist != null ) {
						
						if ( playlist != null ) { 
						
							Intent plsLoadedIntent = new Intent();
							plsLoadedIntent.setAction( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							plsLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							loadedPlaylist = playlist; 
							plsLoadedIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename );
							
							this.sendBroadcast( plsLoadedIntent );
						}
					}
					else {
						
						// Could not load playlist, so issue a NOT_LOADED broadcast.
						Intent  plsNotLoadedIntent = new Intent();
					 	plsNotLoadedIntent.setAction( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					 	plsNotLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );						
						// Carries the reason set during loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						plsNotLoadedIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.STATUS", status.name() );
						plsNotLoadedIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME", filename );
												
						this.sendBroadcast( plsNotLoadedIntent );
					}
				}
				else {
					
					this.setStatus( PlaylistStatus.ERROR_LOADING );
					this.broadcastError( filename, null );
				}

			} // if LOAD...
			else if ( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.EXPAND".equals( action ) ) {
							
				this.setStatus( PlaylistStatus.EXPANDING );
				
				Playlist playlist = null;
				String playlistUuid = null;
				
				// Get the currently loaded playlist to expand.
				Playlist currentPlaylist = loadedPlaylist;
					
				if ( currentPlaylist != null ) { 
					
					// Pick up the UUID of the playlist to expand.
					playlistUuid = currentPlaylist.id;
					
					// A resource id of 0 is not a valid id, so getStringArray will throw
					// Resources.NotFoundException if an extra is missing.
					int filesResId  = intent.getIntExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILES_RES_ID", 0x0 );
					int titlesResId = intent.getIntExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TITLES_RES_ID", 0x0 );
					int descriptionsResId = intent.getIntExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0 );
					int trackTypesResId = intent.getIntExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0 );
					
					String filename = intent.getStringExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME" );
					
					// A null filename passes this check, but savePlaylist rejects a null filename
					// later and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals( filename )
														&& intent.getBooleanExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
												
					// Cancel takes "precedence," i.e. no broadcasts if cancelled.
					if ( this.cancelled ) { 
											
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, currentPlaylist.id );
						return;
					}
					else if ( currentPlaylist != null ) {
						
						Resources resources = this.getResources();
						if ( resources != null ) {
						
							this.expander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.title );
	
							if ( this.expander != null ) {
							
								String[] files        = resources.getStringArray( filesResId );
								String[] titles       = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes   = resources.getStringArray( trackTypesResId );
							
								this.expander.version = currentPlaylist.version; 
								this.expander.author = currentPlaylist.author;
								this.expander.title = currentPlaylist.title;
								this.expander.description = currentPlaylist.description;
								
								playlist = this.expander
								      		.setTracks( files, titles, descriptions, trackTypes )
													.expand();								
							}
						}
					}
					
					// Cancelling an expand operation doesn't depend on checking the loader's
					// cancel state.
					if ( ( this.expander != null ) 
						    && this.expander.isCancelled() ) {
							
						this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						this.broadcastError( null, playlistUuid );						
					}
					else if ( playlist != null ) {
						
						this.setStatus( PlaylistStatus.EXPANDED );
						
						if ( playlist != null ) {

							Intent plsExpandedIntent = new Intent();
							plsExpandedIntent.setAction( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							plsExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// The expanded playlist replaces the loaded one before the broadcast,
							// so receivers calling getPlaylist() get the new playlist.
							loadedPlaylist = playlist;

							// Broadcast the UUID of the expanded playlist.
							plsExpandedIntent.putExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							
							this.sendBroadcast( plsExpandedIntent );
						}

						if ( saveAfterExpanding ) { 
						
							this.savePlaylist( playlist, filename );
						}
					}
					else {
						
						this.setStatus( PlaylistStatus.ERROR_EXPANDING );
						this.broadcastError( null, playlistUuid );
					}

				} // if ( currentPlaylist != null )
				else { 
					
					// No loaded playlist to expand.
					this.setStatus( PlaylistStatus.ERROR_EXPANDING );
					this.broadcastError( null, null );
				}
			
			} // else if EXPAND...
			else if ( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.SAVE".equals( action )  ) {
				
				// Set here as well as in savePlaylist so that the stored status shows SAVING while
				// the intent is being handled.
				this.setStatus( PlaylistStatus.SAVING );

				this.savePlaylist( loadedPlaylist, 
						                   intent.getStringExtra( "com.garnotec.ruqyahsyariyyahfullmp3.PlaylistManager.extra.FILENAME" ) );

			} // else if SAVE...
			else if ( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.CANCEL".equals( action ) ) {
				
				// Cancel is handled in onStartCommand().
			}
			
		} // if ( intent != null )
		
	} // onHandleIntent()
	
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		// Handle cancel here, before the queued intents are processed.
		if ( intent != null ) {
			
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the queued work it is meant to stop.
			if ( "com.garnotec.ruqyahsyariyyahfullmp3.Audio208561.PlaylistManager.action.CANCEL".equals( action ) ) {
				
				// Don't treat the cancel as an error.  Just set the cancel flag(s),
				// and go home.
				this.cancelled = true;
				
				if ( this.loader != null ) { 
					
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( this.expander != null ) { 

					this.expander.cancel();
				}
				
				this.stopSelf();
			}			
		}
		
		// The CANCEL intent is still passed on, so onHandleIntent receives it and ignores it.
		return super.onStartCommand( intent, flags, startId );
	}	
	
} // Audio208561_PlaylistManager
