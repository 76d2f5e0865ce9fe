package com.privivia.qikulogin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.privivia.qikulogin.game.QikuSDKForUnityActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of a Unity game, under Robolectric (Android's host here): the game's activity
 * is created, its script calls loginForgame, and the SDK screen that opens is printed by name and
 * saved as target/start-screen.png. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAsUnityGame {

    @Test
    public void start() throws Exception {
        QikuSDKForUnityActivity game = Robolectric.buildActivity(QikuSDKForUnityActivity.class).setup().get();
        game.loginForgame(game, "GameManager", "OnLoginSuccess", "OnLoginFinish", "OnExit");

        Intent opened = shadowOf(game).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, opened).setup().get();
        System.out.println("SDK screen: " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start-screen.png");
    }
}
