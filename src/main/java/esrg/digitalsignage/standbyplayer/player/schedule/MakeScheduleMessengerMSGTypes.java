package esrg.digitalsignage.standbyplayer.player.schedule;

/**
 * Enumeration class if you need that some code can be executed when a message have been received by messenger handler.
 * Each enumeration represent an handleMessage case.
 *
 */

public class MakeScheduleMessengerMSGTypes {

    public final static int MSG_REGISTER = 0;

    public final static int MSG_ZONE = 1;

    public final static int MSG_STOP_TIMER = 2;

    public final static int PRELOAD_AND_PLAY_FIRST_MEDIA = 3;

    public final static int PRELOAD_NEXT_MEDIA = 4;

    public final static int PLAY_NEXT_MEDIA = 5;

    public final static int SHOW_WAIT_VIEW = 6;
}
