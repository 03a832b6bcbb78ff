package esrg.digitalsignage.standbyplayer.player;

/**
 * Playback modes, each with a fixed long code returned by getValue.
 */
public enum PlaybackType {

	NORMAL ((long) 1), SCHEDULE ((long) 2);
	
	private final long value;
	
	private PlaybackType(long value)
	{
		this.value = value;
	}
	
	public long getValue()
	{
		return value;
	}
	
}
