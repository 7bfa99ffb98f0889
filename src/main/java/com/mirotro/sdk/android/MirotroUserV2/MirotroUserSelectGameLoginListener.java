/*
 * Callback the game registers to hear the Flutter side's select-game notification.
 */
package com.mirotro.sdk.android.MirotroUserV2;

public interface MirotroUserSelectGameLoginListener {
    void onSelectGameLogin();
}
