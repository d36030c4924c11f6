package com.lanvaria.vznakomstve.activity;

import static com.lanvaria.vznakomstve.StubServerRule.visibleTexts;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lanvaria.vznakomstve.StubServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public StubServerRule mServer = new StubServerRule();

    @Test
    public void startShowsLanguagesPagesAndSignIn() {
        try (ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup()) {
            StartActivity activity = controller.get();
            View root = activity.getWindow().getDecorView();
            StubServerRule.until("start screen", () -> activity.findViewById(com.lanvaria.vznakomstve.R.id.loginData).getVisibility() == View.VISIBLE);
            List<String> texts = visibleTexts(root);
            String all = String.join("|", texts);
            for (String text : new String[]{activity.getString(com.lanvaria.vznakomstve.R.string.lbl_login_with_email),
                    activity.getString(com.lanvaria.vznakomstve.R.string.lbl_terms)}) {
                assertTrue(all + " lacks " + text, texts.contains(text));
            }
        }
    }
}
