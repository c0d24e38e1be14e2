package com.galvobex.aemus.Read4SpeechExperiments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The jobs of MainActivity, run under Robolectric as a user would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void freshInstallShowsFirstExampleSentence()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("1 / 5", ((TextView) activity.findViewById(R.id.sentenceNumber)).getText().toString());
        assertEquals("The sun rises in the east every morning.",
                ((TextView) activity.findViewById(R.id.sentence)).getText().toString());
    }
}
