/*
 * Plays one audio source for the AudioPlayer script module: a URL or playlist, a local file, or an
 * ImageSource resource, chosen by setUrl, setMediaFile or setMediaResource. play drives a state
 * machine of stopped, buffering, playing and paused. It either prepares an Android MediaPlayer
 * asynchronously or, for HTTP URLs below API level 8, hands the stream to a StreamPlayer.
 * MediaPlayer callbacks lead to onTrackFinished, which either advances through playlistItems or
 * ends the session, and state changes are reported through AudioPlayer.getInstance(). Entering
 * buffering starts a Timer that runs CacheTimerTask after timeoutMs; playing or stopping cancels
 * it. PlaylistLoader downloads and parses playlists on its own thread, writing playlistItems and
 * reading pendingPlay and currentUrl directly.
 */
package com.jallador.m2active.client.android.media.audio;

import android.media.MediaPlayer;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.media.ImageSource;
import com.jallador.m2active.client.file.FileEntry;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Timer;
import java.util.Vector;

public class AudioPlaybackEngine implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    /**
     * Values of playbackMode, naming the backend of the current session and so the one that pause
     * and release act on.
     */
    private final static  int playerMode = 1;
    private final static  int streamMode  = 2;

    private MediaPlayer   player;
    private StreamPlayer   streamLoader;
    private int            playbackMode;

    /**
     * Format tags that setUrl derives from the URL ending and hands to PlaylistLoader, which
     * passes them back to parsePlaylist.
     */
    protected final          String  plsFormat    = "pls";
    protected final          String  m3uFormat    = "m3u";

    protected int                                      sourceKind = AUDIO_SOURCE_NONE;
    protected java.io.File                             localFile;
    protected FileEntry                             mediaItem;
    protected ImageSource                               mediaResource;

    /**
     * URLs to play for a string source, in order. It is null until set, and for playlists until
     * PlaylistLoader fills it; playlistIndex selects the current entry.
     */
    protected Vector                                   playlistItems;
    protected int                                      playlistIndex;

    protected int                                      lastStopReason = -1;

    // Playback state
    final static  int                    AUDIO_STOPPED      = 1;
    final static  int                    AUDIO_BUFFERING    = 2;
    final static  int                    AUDIO_PLAYING      = 3;
    final static  int                    AUDIO_PAUSED       = 4;

    /**
     * Written by setState and finishPlayback, which notify the listener, and directly by
     * onTrackFinished when it moves to the next playlist item.
     */
    protected     int                    state              = AUDIO_STOPPED;

    // Source kinds
    final static int AUDIO_SOURCE_NONE     = -1;
    final static int AUDIO_SOURCE_STRING   =  1;
    final static int AUDIO_SOURCE_FILE     =  2;
    final static int AUDIO_SOURCE_RESOURCE =  3;

    // Stop reasons
    final static  int                    AUDIO_STOPREASON_NOTFOUND      = 1;
    final static  int                    AUDIO_STOPREASON_ENDOFFILE     = 2;
    final static  int                    AUDIO_STOPREASON_USERSTOPPED   = 3;
    final static  int                    AUDIO_STOPREASON_TIMEOUT       = 4;

    public AudioPlaybackEngine()
    {
    }

    // Begin playback
    protected String       currentUrl;          // url
    /**
     * Set when play is called while a playlist is still loading; PlaylistLoader calls play again
     * after loading when it is set.
     */
    boolean           pendingPlay = false;      // play pending?

    
    /**
     * The outcome depends on state: paused resumes, stopped starts a new session, and buffering on
     * the first entry only records the request. Playing, or buffering past the first entry, leaves
     * everything unchanged.
     */
    public void play() throws IOException
    {
        // Created lazily, and again after onError or release has discarded it; the engine listens
        // for completion, errors and preparation.
        if( player == null )
        {
            // set up audio player
            player = new MediaPlayer();
            player.setOnCompletionListener( this );
            player.setOnErrorListener( this );
            player.setOnPreparedListener( this );
        }

        if( AUDIO_PAUSED == state )
        {
            // Already paused, start playback again
            if( playerMode == playbackMode )
            {
                player.start();
                setState( AUDIO_PLAYING );
            }
        }
        else if ( AUDIO_STOPPED == state || pendingPlay == true )
        {
            // Start new playback
            pendingPlay = false;
            
            // Buffering is entered first so the timeout timer runs while the source is fetched and
            // prepared; onPrepared then moves to playing.
            setState( AUDIO_BUFFERING );
            
            if( AUDIO_SOURCE_STRING == sourceKind || pendingPlay == true ){
                // Play either a playlist item or a straight URL
                playUrl();
            }else if(AUDIO_SOURCE_FILE == sourceKind ){
                java.io.File f = localFile;
                java.io.FileInputStream fis = new java.io.FileInputStream(f);
                java.io.FileDescriptor fd = fis.getFD();
                player.setDataSource(fd);
                
                // prepareAsync returns at once; onPrepared later starts playback, or onError ends
                // it.
                player.prepareAsync();
                playbackMode = playerMode;
            } else if( AUDIO_SOURCE_RESOURCE == sourceKind ){
                playResource();
            }
                
        }
        else if( AUDIO_BUFFERING == state 
                 && playlistIndex == 0 )
        {
            // The playlist is still being loaded on another thread;
            // remember the request so playback starts once loading is done
            pendingPlay = true;
        }
    }

    private void playUrl() throws IOException
    {        
        // Assumes playlistIndex is in range; a playlist that failed to load has no items and is
        // reported as not found.
        if( playlistItems == null ){
            onTrackFinished( AUDIO_STOPREASON_NOTFOUND );
            return;
        }
        String url = (String)playlistItems.elementAt( playlistIndex );
        if ( url != null ){
            int resourceId = 0;
            if( url.startsWith("res://") ){
                //handle raws
                //res://res/raw/res_file
                int dotpos = url.lastIndexOf(".");
                if( dotpos > 0 ){
                    String resource =  url.substring( 6,  dotpos);
                    resourceId = 
                        M2ActiveClient.initializedClient.getResources().getIdentifier(resource, "raw", M2ActiveClient.initializedClient.getPackageName());
                }
                // prep and play
                if( resourceId != 0 ){
                    // MediaPlayer.create returns a new, already prepared player. The old player is
                    // released, the listeners are attached again, and start is called at once
                    // without going through onPrepared.
                    player.release();
                    player = MediaPlayer.create( M2ActiveClient.initializedClient, resourceId );
                    player.setOnCompletionListener( this );
                    player.setOnErrorListener( this );
                    player.setOnPreparedListener( this );
                    player.start();
                    playbackMode = playerMode;
                    setState( AUDIO_PLAYING ); 
                }else{
                    onTrackFinished( AUDIO_STOPREASON_NOTFOUND );
                }
                
            }else{
                if( ( url.startsWith("http://") || url.startsWith("https://") )
                    && android.os.Build.VERSION.SDK_INT < 8 ){
                    // handle streaming
                    streamLoader = new StreamPlayer();
                    java.net.URL streamURL = new java.net.URL( url );
                    InputStream stream = streamURL.openStream();
                    streamLoader.play( stream );
                    playbackMode = streamMode;
                    setState( AUDIO_PLAYING );    
                }else{
                    // setDataSource needs an idle player; the reset in onCompletion and onError
                    // provides that between items.
                    player.setDataSource( url );
                    player.prepareAsync();
                    playbackMode = playerMode;
                }
            }
            
        }
    }
        
    /**
     * Plays the resource set by setMediaResource, opening its backing file when it has one and
     * otherwise copying its stream into the cache.
     */
    private void playResource() throws IOException
    {
    	
        FileEntry mediaFile = mediaResource.getMediaFile();
        FileDescriptor fd;
        if(mediaFile != null)
        {
            java.io.File file = mediaFile.getFile();
            java.io.FileInputStream fis = new java.io.FileInputStream(file);
            fd = fis.getFD();
        }else {
            fd = openCachedStream( mediaResource.openInputStream(), mediaResource.getPath() );
        }
        
        // Set the type and play!
        if( fd != null ){
            player.setDataSource(fd);
            player.prepareAsync();
            playbackMode = playerMode;
        }else{
            // Report the resource as not found
            onTrackFinished( AUDIO_STOPREASON_NOTFOUND );
        }

    }
                        
    // Copies the stream into a cache file and opens it for playback
    private FileDescriptor openCachedStream(final java.io.InputStream stream, String name  ) throws IOException
    {
        FileDescriptor fd = null;
        if( name == null ){
            name = "tempfile.dat";
        }
        // The cache file is named after the resource path, so a later play of the same path reuses
        // the earlier copy; deleteOnExit marks it for removal when the VM exits normally.
        java.io.File cache = new java.io.File(M2ActiveClient.initializedClient.getCacheDir(), name);
        cache.deleteOnExit();
        int length = 0;
        // The fallback name "tempfile.dat" is always rewritten here, so a nameless stream never
        // opens whatever file is already in the cache.
        if( !cache.exists() || "tempfile.dat".equals( name ) ){
            byte[] data = new byte[1024];
            // The first read seeds count, and the loop writes each chunk before reading the next,
            // until read returns -1. For example, a 2500-byte stream whose reads fill the buffer
            // is written as 1024, 1024 and 452 bytes. An empty stream leaves an empty file.
            int tmp = stream.read( data );
            length += tmp;
            java.io.FileOutputStream fos = new java.io.FileOutputStream( cache );
            int count = length;
            while ( count > 0 ){
                fos.write( data, 0, count );
                count = stream.read( data, 0, data.length);
                length += count;
            }
        }
        java.io.FileInputStream fis = new java.io.FileInputStream( cache );
        fd = fis.getFD();
        return fd;
    }

    ///// Playback management
    
    public void pause()
    {
        // Only a playing session is affected; paused, buffering and stopped states are left
        // unchanged.
        if( AUDIO_PLAYING  ==  state ){

            if( playerMode == playbackMode ){
                player.pause();
                setState( AUDIO_PAUSED );
                
            }else{
                // No ability to pause and continue streams, so halt kills stream
                stop();
                
            }
            
        }
    }
    
    public void release()
    {
        // Frees whichever backend playbackMode names. Before any playback has been set up,
        // playbackMode is 0 and nothing is freed.
        if( playerMode  == playbackMode ){
            if( player != null ){
                player.release();
                player = null;
            }
        }else if( streamMode == playbackMode ){
            streamLoader.stop();
            streamLoader = null;
        }
        
    }

    // Error handling
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // something prevented playback (location, file type, etc)
        if( MediaPlayer.MEDIA_ERROR_SERVER_DIED == what ){
            // media resource became unavailable mid-playback
            player.release();
            // A dead media server leaves the player unusable, so the next play creates a fresh
            // one; other errors only reset it to idle.
            player = null;
        }else{
            // playback issue with current source
            // reset the player
            player.reset();
        }
        // An error while buffering ends the whole session with NOTFOUND, because onTrackFinished
        // moves to the next playlist item only while state is playing.
        onTrackFinished( AUDIO_STOPREASON_NOTFOUND );
        
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
        
    }
    
    // Normal media completion
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // track has completed playback
        // reset it for potential use later
        player.reset();
        
        // reset returns the player to idle so playUrl can set the next item's data source.
        onTrackFinished( AUDIO_STOPREASON_ENDOFFILE );
        
    }
    
    //When metadata available for the file
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // playback can begin
        if( player != null  && AUDIO_BUFFERING == state ){
            // Runs only while still buffering with a live player; a preparation that finishes
            // after stop has released the player starts nothing.
            player.start();
            // getDuration gives milliseconds, or -1 when the length is unknown, as with live
            // streams; only a known length is reported.
            if( player.getDuration() > 0 ){
            	AudioPlayer.getInstance().notifyDurationAvailable( player.getDuration() );	
            }
            setState( AUDIO_PLAYING );
        }
        
    }

    /**
     * Reads the whole response in 256-byte chunks until read returns -1, then decodes it with the
     * platform default charset.
     */
    protected String downloadText( final String urlString ) throws IOException
    {
        URL url = new URL(urlString);
        InputStream urlStream = url.openStream();
        BufferedInputStream urlReader = new BufferedInputStream( urlStream );

        // Read the lines
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        byte data[] = new byte[256];

        int count  =  urlReader.read( data );
        while( count > 0 ){
            bufferStream.write( data, 0, count );
            data  =  new byte[256];
            count  =  urlReader.read( data );
        }
        return new String( bufferStream.toByteArray() );
    }

    ///// End playback session

    public void stop()
    {
        // Stopping from any active state rewinds to the first playlist entry, frees the backend
        // and reports USERSTOPPED; an engine that is already stopped reports nothing.
        if( AUDIO_STOPPED != state ){
            // Stop and finish playback
            playlistIndex = 0;
            release();
            finishPlayback( AUDIO_STOPREASON_USERSTOPPED );
        }
    }

    ///// Source configuration

    // String
    public void setUrl(final String urlString)
    {
        // Any running session ends first with a USERSTOPPED notice.
        if( state !=  AUDIO_STOPPED ){
            // stop any existing playback
            stop();
        }
        
        currentUrl = urlString;

        playlistIndex = 0;
        // The previous content's items go; a playlist gets its own once loaded.
        playlistItems = null;
        sourceKind = AUDIO_SOURCE_STRING;
        
        // The type comes from the last four characters, lowercased, so the URL must be at least
        // four characters long. list.m3u8 and list.M3U give m3u, radio.pls gives pls, and anything
        // else becomes a single direct item.
        String urlType = currentUrl.substring( currentUrl.length() - 4 ).toLowerCase();
        if( "m3u8".equals(urlType) || ".m3u".equals(urlType) ){
            urlType = m3uFormat;
        }else if( ".pls".equals( urlType ) ){
            urlType = plsFormat;
        }
        
        if( plsFormat.equals( urlType ) || m3uFormat.equals( urlType ) ){
            // Load the playlist in a different thread
            try
            {
                // Buffering starts the timeout timer during the download and tells play that a
                // load is in progress.
                setState( AUDIO_BUFFERING );
                PlaylistLoader playloader = new PlaylistLoader( this, urlType );
                Thread thread = new Thread( playloader );
                thread.start();
            }
            catch( Exception e )
            {

                e.printStackTrace();
            }

        }else{
            playlistItems = new Vector();
            playlistItems.addElement( currentUrl );
        }
    }
    
    // File
    public void setMediaFile(final FileEntry clip){
        if( state != AUDIO_STOPPED ){
            // stop any existing playback
            stop();
        }
        // The FileEntry is kept for getCurrentSource, and its file is what play opens.
        this.mediaItem = clip;
        localFile = clip.getFile();
        sourceKind = AUDIO_SOURCE_FILE;
        
    }
    
    // Resource
    public void setMediaResource(final ImageSource resource ){

        // 3 is the audio media type
        if( ImageSource.MEDIATYPE_AUDIO != resource.getType() )
        {
            // Both checks run before any current playback is stopped, so a rejected resource
            // leaves the current session playing.
            throw new IllegalArgumentException("Only audio media types allowed in audioplayer");
        }
        else if ( resource.openInputStream() == null ){
            throw new IllegalArgumentException("Media file has no content, data is null");
        }
        
        if( state != AUDIO_STOPPED ){
            // stop any existing playback
            stop();
        }
        
        mediaResource = resource;
        sourceKind = AUDIO_SOURCE_RESOURCE;
    }

    // Find current resource value
    public Object getCurrentSource()
    {
        // Returns the object that selected the source, or null when no source has been set.
        Object retVal = null;

        if( AUDIO_SOURCE_STRING == sourceKind )
        {
            retVal = currentUrl;
        }
        else if( AUDIO_SOURCE_FILE == sourceKind )
        {
            retVal = mediaItem;
        }
        else if( AUDIO_SOURCE_RESOURCE == sourceKind )
        {
            retVal = mediaResource;
        }

        return retVal;
    }

    ///// Playhead callbacks

    protected void onTrackFinished( final int stopReason  )
    {
        // For a string source with items, each finished track advances playlistIndex. With three
        // items, the ends of items 0 and 1 start items 1 and 2. The end of item 2 makes the index
        // 3, which rewinds it to 0, releases the backend and reports the stop reason.
        if( AUDIO_SOURCE_STRING == sourceKind 
        		&&  playlistItems != null)
        {
            playlistIndex++;
            
            if( AUDIO_PLAYING == state 
            	&& playlistIndex < playlistItems.size() )
            {
                // Move to next item in playlist
                try
                {
                	cancelTimer(); // cancel timer (in case it's running)
                	// State is set to stopped without notifying, so play starts a new session and
                	// the listener next hears buffering.
                	state = AUDIO_STOPPED;
                    play();
                }
                catch( IOException ioe )
                {

                    ioe.printStackTrace();
                }
            }
            else
            {
                // Playback is complete AND playlist is finished
                playlistIndex = 0;
                release();
                finishPlayback( stopReason );
            }
        }
        else
        {
            // Single source has finished playback
            finishPlayback( stopReason );
        }
    }

    ///// State management

    protected synchronized void setState( int newState )
    {
        // Start the timeout timer while buffering, stop it once playing
        if( AUDIO_BUFFERING == newState ){
            startTimer();
        }else if( AUDIO_PLAYING == newState ){
            cancelTimer();
        }
        state = newState;
        // Transitions here always report reason -1; AudioPlayer passes a reason to scripts only
        // for stopped, which comes from finishPlayback.
        AudioPlayer.getInstance().notifyStateChanged( state, -1 );
    }

    /**
     * Synchronized with setState and the timer methods because PlaylistLoader also calls it from
     * its own thread.
     */
    protected synchronized void finishPlayback( int stopReason )
    {
        cancelTimer();
        
        state = AUDIO_STOPPED;
        AudioPlayer.getInstance().notifyStateChanged( state,
                                                       stopReason );
    }

	/**
	 * At most one timer exists at a time. startTimer leaves a running one alone, so repeated
	 * buffering keeps the first deadline.
	 */
	private Timer timer;

	/**
	 * In milliseconds, 60000 by default. AudioPlayer's timeout property sets it, and it applies to
	 * timers started afterwards.
	 */
	protected int timeoutMs = 60000;
	
    private synchronized void startTimer(){
        if( timer == null ){
            timer = new Timer();
            timer.schedule( new CacheTimerTask( this ), timeoutMs);
        }
    }

    private synchronized void cancelTimer(){
        if( timer != null ){
            // A cancelled Timer can't schedule again, so the field is cleared and the next
            // buffering creates a new one.
            timer.cancel();
            timer = null;
        }
    }
    
    public int getState()
    {
    	return state;
    }

    ///// Playlist management

    protected Vector parsePlaylist( final String url, final String textData, final String format  )
    {
        // Splits the text into non-empty lines, then collects URLs by format. An unknown format
        // yields no items, and an exception keeps whatever was collected before it.
        Vector items = new Vector();

        // Collect the lines into discrete text strings for further handling
        Vector lines = new Vector();
        int start  =  0;
        int end  =  0;
        // For a\nb the loop yields a and b. A trailing newline produces one empty piece, which is
        // dropped, and carriage returns stay on the line until the trims below.
        while( end >= 0  &&  end < textData.length() )
        {
            // Expected line ending is \n
            end  =  textData.indexOf( "\n",  start );
            if( end < 0 )
            {
                end  =  textData.length();
            }
            String line  =  textData.substring( start,  end );
            
            if( line.length() > 0 )
            {
                lines.addElement( line );
            }

            start  =  end + 1;
        }

        if( plsFormat.equals( format ) )
        {
            // Parse the PLS file
            try
            {
                // Verify starting point for parsing
                String header  =  ((String)lines.elementAt( 0 )).trim();
                // PLS data is read only when its first line, trimmed, is [playlist]; otherwise the
                // result has no items.
                if( "[playlist]".equals( header ) )
                {
                    // Collect the file references from the playlist data
                    for( int i = 0; i < lines.size(); i++ )
                    {
                      String itemString = (String)lines.elementAt( i );
                      itemString  =  itemString.trim();

                      if( itemString.length() > 0 )
                      {
                          // Lines whose first four characters match file in any case give the text
                          // after the first =, so File1=track.mp3 adds track.mp3. A non-empty line
                          // shorter than four characters throws here, and the catch ends parsing
                          // with the items found before it.
                          String identifier  =  itemString.substring( 0, 4 );
                          if( "file".equalsIgnoreCase( identifier ) )
                          {
                              String itemURL  =  itemString.substring( itemString.indexOf( "=" ) + 1 );
                              items.addElement( itemURL );
                          }
                      }
                    }
                }
            }
            catch( Exception e )
            {

                e.printStackTrace();
            }
        }
        else if( m3uFormat.equals( format ) )
        {
            // Parse the M3U file
            try
            {
                // Collect the file references from the playlist data
                for( int i = 0; i < lines.size(); i++ )
                {
                    String itemString = (String)lines.elementAt( i );
                    itemString  =  itemString.trim();
                    if( itemString.length() > 0 &&
                        !itemString.startsWith( "#" ) ){
                        // Lines starting with # are skipped. Each other line is resolved against
                        // the playlist URL, so a relative track1.mp3 lands beside the playlist
                        // file and an absolute URI is kept as is.
                        URI rootURI = new URI( url );
                        URI fullURI = rootURI.resolve( itemString );
                        items.addElement( fullURI.toString() );
                    }
                }
            }
            catch( Exception e ){
                e.printStackTrace();
            }
        }
        return items;
    }
}
