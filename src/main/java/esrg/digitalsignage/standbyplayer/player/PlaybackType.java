/*
 * Two playback modes, each carrying a fixed numeric code (1 or 2) returned by getValue.
 */
package esrg.digitalsignage.standbyplayer.player;

public enum PlaybackType {

	NORMAL (1), SCHEDULE (2);
	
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
