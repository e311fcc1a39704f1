import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Runs on its own thread; other code sets the static request flags, and each pass of the loop
 * handles them in order: load, stop, play, close.
 */
final class SoundServer
implements Runnable
{
	// --------------------------------------------------------------------
	// VARIABLES
	// --------------------------------------------------------------------
	private byte[][]					soundData;			// Tablica bajtów (dzwieki)

	static Player						player;
	private static ByteArrayInputStream[]streams;				// Tablica strumieni (dzwieki odtwarzane z plików)

	static int							state			= -1;	// Stan serwera dzwieków (-1: zamykanie się, 0: włączony)
	static volatile boolean				playRequested	= false;// Wystawienie prośby o włączenie muzyki
	static volatile boolean				stopRequested	= false;// Wystawienie prośby o wyłączenie muzyki
	static volatile boolean				loadRequested	= false;// Wystawienie prosby o załadowanie plików
	static volatile boolean				closeRequested	= false;// Wystawienie prośby o zamknięcie playera

	static volatile int					requestedTrack	= -1;	// Nr żądanego utworu
	static int							currentTrack	= -1;	// Nr aktualnie załadowanego (grającego) utworu

	// --------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------

	// --------------------------------------------------------------------
	// SoundServer()
	// Konstruktor
	// --------------------------------------------------------------------
	SoundServer()
	{
		new Thread( this ).start();		// Uruchom wątek serwera dzwieków
	}

	// --------------------------------------------------------------------
	// run()
	// Główna pętla serwera dzwieków
	// --------------------------------------------------------------------
	public final void run()
	{
		state = 0;
		// The loop ends only when state is set to -1; nothing in this class does so.
		while( state != -1 )		// -1: zamykanie wątku
		{
			// Ładowanie plików
			if( loadRequested == true )				// Sprawdź flagę żądania ludowania dzwieków
			{
				loadRequested = false;
				loadSounds();
			}
			// Zatrzymanie muzyki
			if( stopRequested == true )				// Sprawdź flagę żądania zatrzymania muzyki
			{
				stopRequested = false;
				stopPlayer();
			}
			// Odtworzenie muzyki
			if( playRequested == true )				// Sprawdź flagę żądania odtworzenia muzyki
			{
				playRequested = false;
				playTrack( requestedTrack );
			}
			if( closeRequested == true )
			{
				closeRequested = false;
				closePlayer();
			}

			// Waits at least 125 ms between passes, so a request may be handled that long after
			// its flag is set.
			long t = System.currentTimeMillis();

			while( System.currentTimeMillis() - t < 125 ) Thread.yield();
		}

		System.out.println( "*** SOUND SERVER END ***" );
	}

	// --------------------------------------------------------------------
	// loadSounds()
	// Wczytanie dzwieków
	// --------------------------------------------------------------------
	private void loadSounds()
	{
System.out.println( "L O A D" );
		try
		{
			// soundData is set back to null after loading, so every load request reads the pack
			// again and replaces the streams.
			if( soundData == null )
			{
				soundData = new byte[6][];		// Tworzenie tablicy dzwieków
				streams = new ByteArrayInputStream[6];	// Tworzenie tablicy strumieni

				MainCanvas.openPack( "/m0", true );					// Otwieranie plików jako zasobu
				// Six tracks, indices 0 to 5; playTrack ignores any other index.
				for( int i = 0; i < 6; i++ )
				{
					// Wczytanie jednego dzwieku
					byte b[] = MainCanvas.readPackEntry( i, null );
					soundData[i] = b;
					// Utworzenie strumienia dzwieku
					streams[i] = new ByteArrayInputStream( soundData[i] );
					MainCanvas.releasePackEntry( i );
				}
				// Zwolnij tablicę dzwieków (wszystko zapisane już w strumieniach)
				soundData = null;
				// Zakończ operacje otwierania pliku
				MainCanvas.closePack();
			}
		}
		catch( Exception ex )
		{
			System.out.println( "ERROR IN LOAD!!!!!" );
			ex.printStackTrace();
		}
	}

	// --------------------------------------------------------------------
	// stopPlayer()
	// Zatrzymuje muzykę i zamyka player
	// --------------------------------------------------------------------
	static void stopPlayer()
	{
System.out.println( "S T O P" );
		if( player != null )
		{
			try
			{
				if( currentTrack < 0 ) return;
				// Only a realized player skips stop; a player in any other state is stopped before
				// closing.
				if( player.getState() != Player.REALIZED ) player.stop();
				player.close();
				player = null;
				currentTrack = -1;
				return;
			}
			catch( Exception e )
			{
			}
		}
	}

	// --------------------------------------------------------------------
	// playTrack()
	// Odtwarza muzykę
	// --------------------------------------------------------------------
	private static void playTrack( int index )
	{
System.out.println( "P L A Y " + index );
new String( "P: 0" );
		try
		{
			// A nonzero first setting drops the request; it is not kept for later.
			if( MainCanvas.settings[0] != 0 ) return;
			if( streams == null ) return;
			if( index < 0 || index >= 6 ) return;
			if( currentTrack >= 0 && currentTrack < 6 )
			{
				try
				{
					if( player != null && player.getState() == Player.STARTED )
					{
						// Asking again for the track already playing leaves it running; any other
						// case closes the old player first.
						if( currentTrack == index ) return;
					}
				}
				catch( Exception ex ) {}

				stopPlayer();
			}
			try
			{
				// Rewinds because the same stream is reused each time the track plays.
				streams[index].reset();
				player = Manager.createPlayer( streams[index], "audio/midi" );
				player.realize();
				player.prefetch();
				player.start();
				// Set only after start succeeds.
				currentTrack = index;
			}
			catch( Exception et )
			{
				// A player that failed to start is closed here, as stopPlayer skips it while
				// currentTrack is -1.
				if( player != null ) player.close();
				player = null;
			} // try/catch
		}     //try/catch
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	// --------------------------------------------------------------------
	// closePlayer()
	// Zamyka player i zwalnia strumienie dzwieków
	// --------------------------------------------------------------------
	static void closePlayer()
	{
System.out.println( "C L O S E" );
		try
		{
			// Play requests are ignored from here until a load request builds the streams again.
			streams = null;
			player.close();
			player = null;
		}
		catch( Exception ex )
		{
		}
	}
}
