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
			// If creation fails, the exception is only printed and player stays null.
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
			player.stop();
		}
		catch( MediaException ex )
                {
                  ex.printStackTrace();
                }
                return;
        }
}
