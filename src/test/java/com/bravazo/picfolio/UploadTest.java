/*
 * Checks the upload path of SyncService against the signed-in server account. It writes a
 * generated 320x240 JPEG to the cache directory and points an UploadData at its file URI and a new
 * album's id. It then starts the service with that list under the "UploadData" extra and waits
 * until the server lists a file in the album.
 */
package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.bravazo.picfolio.data.UploadData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** A photo queued as the uploader hands it to SyncService: the service's upload run puts it into the album on the server. */
@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class UploadTest {
    @Rule public StubAccount stub = new StubAccount();

    @Test
    public void queuedPhotoStandsInTheAlbum() throws Throwable {
        String album = stub.server.addAlbum(StubAccount.EMAIL, "Made here", true);
        File photo = new File(stub.context.getCacheDir(), "beach.jpg");
        Files.write(photo.toPath(), StubServer.sampleImage(320, 240, 0x2980B9));
        UploadData data = new UploadData();
        data.m_url = Uri.fromFile(photo).toString();
        data.m_album = album;
        // The ArrayList is what goes into the intent as the Serializable "UploadData" extra.
        ArrayList<UploadData> uploads = new ArrayList<>(List.of(data));

        // startCommand(0, 1) delivers the intent with no flags and start id 1, as the system would
        // after create.
        Robolectric.buildService(SyncService.class, new Intent(stub.context, SyncService.class).putExtra("UploadData", uploads)).create().startCommand(0, 1);
        await(() -> !stub.server.filenames(album).isEmpty(), 30000);

        // Comparing the whole list checks that exactly one file arrived and that it kept the local
        // file's name.
        assertEquals(List.of("beach.jpg"), stub.server.filenames(album));
    }
}
