package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** Plays a bundled MIDI tune. */
public final class MidiPlayer 
{
	private Player player;
	
	/** Loads the MIDI file for playback. */
	public MidiPlayer()
	{
		try
		{
			// If creation fails, the exception is only printed, player stays null and play and
			// stop do nothing.
			player = Manager.createPlayer( getClass().getResourceAsStream( "/BradaNix/winner.mid" ), "audio/midi" );
			// Each start plays the tune twice.
			player.setLoopCount( 2 );
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/** Starts audio playback. */
	public final synchronized void play()
	{
		try
		{
			// After stop, start resumes from where playback stopped.
			if( player != null )
				player.start();
		}
		catch( MediaException ex )
		{
			ex.printStackTrace();
		}
		return;
	}

        /** Stops audio playback. */
	public final synchronized void stop()
	{
		try
		{
			if( player != null )
				player.stop();
		}
		catch( MediaException ex )
                {
                  ex.printStackTrace();
                }
                return;
        }
}
