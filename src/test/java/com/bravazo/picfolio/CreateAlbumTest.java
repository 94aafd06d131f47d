package com.bravazo.picfolio;

import static com.bravazo.picfolio.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocalTabHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The new-album screen as MoveActivity opens it: a blank title is refused, a title makes the album on the server and in the list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CreateAlbumTest {
    @Rule public StubAccount stub = new StubAccount();

    @Test
    public void createsTheAlbumOnTheServerAndInTheList() throws Throwable {
        Intent intent = new Intent(stub.context, CreateAlbumActivity.class).putExtra("account", stub.bravazo().getAccount()).putExtra("refresh", true);
        ActivityController<CreateAlbumActivity> controller = Robolectric.buildActivity(CreateAlbumActivity.class, intent);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        CreateAlbumActivity activity = controller.setup().get();
        EditText title = activity.findViewById(R.id.title);

        title.setText("  ");
        activity.findViewById(R.id.create).performClick();
        assertFalse(activity.isFinishing());

        title.setText("Trip");
        activity.findViewById(R.id.create).performClick();
        await(activity::isFinishing, 20000);

        assertNotNull(stub.server.albumId(StubAccount.EMAIL, "Trip"));
        assertEquals(Constants.RESULT_CREATED, shadowOf(activity).getResultCode());
        assertEquals("Trip", shadowOf(activity).getResultIntent().getStringExtra("title"));
        SnapImage[] albums = stub.bravazo().getAlbums(stub.context, 0, false, LocalTabHelper.TYPE_SERVICE);
        assertTrue(Arrays.stream(albums).anyMatch(a -> "Trip".equals(a.get("title"))));
    }
}
