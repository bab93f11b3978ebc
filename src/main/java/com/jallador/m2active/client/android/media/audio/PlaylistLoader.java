package com.jallador.m2active.client.android.media.audio;

/**
 * Runs on a background thread; it downloads and parses the playlist, then moves the engine from
 * buffering to stopped, with reason ENDOFFILE, or NOTFOUND when that fails.
 */
class PlaylistLoader implements Runnable
{
        final AudioPlaybackEngine    owner;
        final String                 format;
        
        PlaylistLoader( final AudioPlaybackEngine   owner, 
                        final String                format)
        {
            this.owner = owner;
            this.format = format;
        }
        
        @Override
        public void run()
        {
            try
            {
                // Download the text for playlist processing
                String urlData = owner.downloadText( owner.currentUrl );
                
                // Parse for playback
                if( urlData != null )
                {
                    owner.playlistItems = owner.parsePlaylist( owner.currentUrl, urlData, format );
                    // Reports a stop with reason ENDOFFILE so the state leaves buffering before
                    // any deferred play.
                    owner.finishPlayback( AudioPlaybackEngine.AUDIO_STOPREASON_ENDOFFILE );
                    
                    // A play request made during loading is carried out now, still on this
                    // background thread.
                    if( owner.pendingPlay ){
                        owner.play();
                    }
                }
            }
            catch( Exception e )
            {

                e.printStackTrace();
                // A failed download, parse or deferred play ends buffering with reason NOTFOUND.
                owner.finishPlayback( AudioPlaybackEngine.AUDIO_STOPREASON_NOTFOUND );
            }
        }
}
