/*
 * Result callback that logs when the receiver fails to load a logo, keeping the activity it was
 * created for.
 */
package com.bravazo.picfolio;

import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.ResultCallback;
import com.bravazo.picfolio.operations.Bravazo;

class CastLogoResultCallback implements ResultCallback<RemoteMediaPlayer.MediaChannelResult> {
    final CastActivity activity;

    CastLogoResultCallback(final CastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(RemoteMediaPlayer.MediaChannelResult mediaChannelResult) {
        // Success is silent; only failures are logged with their status.
        if (!mediaChannelResult.getStatus().isSuccess()) {
            Bravazo.log("CastActivity - Unable to load logo " + mediaChannelResult.getStatus().toString());
        }
    }

}
