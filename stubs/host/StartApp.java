/*
 * Host stand-in: Robolectric is this app's host. This starts the backend replacement on a free
 * loopback port, points the app at it through BaseURLClass.baseURL, creates the launcher
 * NewLoginActivity, prints what its screen shows and draws it into target/start.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvivel.android.cooperativa.NewLoginActivity;
import com.norvivel.android.cooperativa.Utility.BaseURLClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.CoopServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        CoopServer server = CoopServer.start(0);
        BaseURLClass.baseURL = "http://127.0.0.1:" + server.port();
        System.out.println("Backend replacement at " + BaseURLClass.baseURL);
        NewLoginActivity activity = Robolectric.setupActivity(NewLoginActivity.class);
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
