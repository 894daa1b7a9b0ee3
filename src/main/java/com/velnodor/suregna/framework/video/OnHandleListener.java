/*
 * Declares two no-argument callbacks that an implementer supplies, for toggling the screen and for
 * going back.
 */
package com.velnodor.suregna.framework.video;

public interface OnHandleListener {

    public void onToggleScreen();

    public void onBack();
}
