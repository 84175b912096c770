/*
 * Launches MainActivity through Host and checks its start state: four titled tabs with icons, the
 * add-alarm button showing and the world button hidden, and an "UNLICENSED" dialog at every launch
 * in this environment. Three tests press the dialog's neutral, negative and positive buttons and
 * check the activity's didCheck and licensed fields, whether it finishes, and the store intent.
 * Another sets the alarm stream volume before launch to check the snackbar warning and its action.
 * StopwatchTimerTest reuses snackbarText.
 */
package club.telrato.zenalarmclock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        Host.awaitLoaders();
    }

    @Test
    public void opensOnFourTabsWithTheAddButtonBehindTheLicenceDialog() {
        MainActivity activity = Host.launch().get();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Alarm", "Clock", "Stopwatch", "Timer"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_alarm_fab).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.world_fab).getVisibility());
        assertTrue(licenceDialog().isShowing());
    }

    @Test
    public void reCheckAsksAgainAndIsRefusedAgain() {
        MainActivity activity = Host.launch().get();
        // Counting the shown dialogs first lets the assertion below prove that a new dialog
        // opened, not that the old one stayed.
        int shown = ShadowDialog.getShownDialogs().size();
        licenceDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs what the neutral button queued on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(activity.didCheck);
        assertFalse(activity.licensed);
        // licenceDialog reads the latest dialog, which is now the second one.
        assertTrue(licenceDialog().isShowing());
    }

    @Test
    public void exitAndBuyFinishTheApp() {
        MainActivity exited = Host.launch().get();
        licenceDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exited.isFinishing());

        // licenceDialog takes the latest dialog, so this launch's dialog is the one pressed below.
        MainActivity bought = Host.launch().get();
        licenceDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bought.isFinishing());
        Intent market = shadowOf(bought).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The positive button opens a VIEW intent whose data ends with the app's package id.
        assertTrue(market.getDataString().endsWith("id=club.telrato.zenalarmclock"));
    }

    @Test
    public void alarmVolumeWarnsWhenMutedOrLowAndTheActionTurnsItUp() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume is set before launch because the warning is checked when the activity opens.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        MainActivity muted = Host.launch().get();
        assertEquals(muted.getString(R.string.warning_muted), snackbarText(muted));
        muted.findViewById(R.id.snackbar_action).performClick();
        // The snackbar action raises the alarm stream from 0 to 5.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));

        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // The tests mark the threshold: 0 gives the muted warning, 2 the soft one, and 3 none.
        assertEquals(muted.getString(R.string.warning_soft), snackbarText(Host.launch().get()));

        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        assertNull(snackbarText(Host.launch().get()));
    }

    static AlertDialog licenceDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.alertTitle);
        assertEquals("UNLICENSED", title.getText().toString());
        return dialog;
    }

    static String snackbarText(MainActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Returns null when no snackbar view exists, that is, when no warning was shown.
        return text == null ? null : text.getText().toString();
    }
}
