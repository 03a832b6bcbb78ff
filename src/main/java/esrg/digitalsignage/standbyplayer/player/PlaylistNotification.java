/*
 * FrameLayout subclass with no added behaviour; its three constructors pass straight to
 * FrameLayout, so it can be built in code or inflated from XML with or without a default style.
 */
package esrg.digitalsignage.standbyplayer.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Notification View for playlist.
 */
public class PlaylistNotification extends FrameLayout {

	public PlaylistNotification(Context context) {
		super(context);
	}

	public PlaylistNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PlaylistNotification(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
