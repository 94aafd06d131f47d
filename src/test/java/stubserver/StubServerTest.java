package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The stand-in server through the JVM's hosts file and trust store, without the app. */
public class StubServerTest {
    private final HttpClient http = HttpClient.newHttpClient();

    private HttpResponse<byte[]> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    public void tokenAlbumsOverTwoPagesAndMediaBytes() throws Exception {
        StubServer server = StubServer.start();
        try {
            String email = "ann@example.com";
            for (String title : List.of("One", "Two", "Three")) server.addAlbum(email, title, false);
            byte[] jpeg = StubServer.sampleImage(64, 48, 0x3366CC);
            String item = server.addItem(email, server.albumId(email, "One"), "a.jpg", jpeg, "2023-05-01T10:00:00Z");

            String form = "code=" + server.authorize(email, StubServer.ALL_SCOPES) + "&client_id=app&grant_type=authorization_code";
            HttpResponse<byte[]> token = send(HttpRequest.newBuilder(URI.create("https://accounts.google.com/o/oauth2/token"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
            assertEquals(200, token.statusCode());
            String bearer = "Bearer " + Json.obj(new String(token.body())).get("access_token");

            String url = "https://photoslibrary.googleapis.com/v1/albums?pageSize=2";
            HttpResponse<byte[]> unauthorized = send(HttpRequest.newBuilder(URI.create(url)));
            assertEquals(401, unauthorized.statusCode());
            Map<String, Object> first = Json.obj(new String(send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", bearer)).body()));
            assertEquals(2, ((List<?>) first.get("albums")).size());
            Map<String, Object> second = Json.obj(new String(send(HttpRequest.newBuilder(URI.create(url + "&pageToken=" + first.get("nextPageToken")))
                    .header("Authorization", bearer)).body()));
            Map<?, ?> last = (Map<?, ?>) ((List<?>) second.get("albums")).get(0);
            assertEquals("Three", last.get("title"));
            assertTrue(!second.containsKey("nextPageToken"));

            Map<?, ?> one = (Map<?, ?>) ((List<?>) first.get("albums")).get(0);
            assertEquals(item, one.get("coverPhotoMediaItemId"));
            assertArrayEquals(jpeg, send(HttpRequest.newBuilder(URI.create(one.get("coverPhotoBaseUrl") + "=d"))).body());
            HttpResponse<byte[]> thumb = send(HttpRequest.newBuilder(URI.create(one.get("coverPhotoBaseUrl") + "=w32-h32-no")));
            assertEquals("image/jpeg", thumb.headers().firstValue("Content-Type").orElse("").split(";")[0]);
            assertEquals(32, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(thumb.body())).getWidth());
        } finally {
            server.stop();
        }
    }
}
