/*
 * Robolectric tests that launch MainActivity in a stored level mode, feed it accelerometer
 * samples, click its buttons and drive its lifecycle. They then check the readout text, bubble
 * margins, sound players, stored preferences and requested orientation. phone() must run first: it
 * sets the clock and registers the sensors and the bubble sound. start() or launch() then builds a
 * fresh activity and settles it, so the layout-dependent geometry exists. sample() only stamps
 * each event 20 ms later, while idle() moves the looper clock, so any timing the activity takes
 * from the clock needs idle() between samples.
 */
package brirelio.bubble.level.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

// Instrumented, so that the activity's System.currentTimeMillis follows Robolectric's clock.
@Config(instrumentedPackages = "brirelio.bubble.level.surface")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Context context = RuntimeEnvironment.getApplication();
    SensorManager sensorManager;
    Sensor accelerometer;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Sensor timestamp in nanoseconds, raised by sample() so that every event is later than the
     * one before.
     */
    long time;

    @Before
    public void phone() {
        // A wall clock, as on a phone, rather than Robolectric's start near zero.
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors are registered with the shadow manager, so a lookup by type finds one; the
        // accelerometer is kept so that sample() can address its events to it.
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        // Robolectric's player only accepts data sources it has media info for. This registers the
        // bubble sound's resource URI with a 100 ms length and no preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context.getPackageName() + "/" + R.raw.bubble), new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores the mode, then starts the activity in it. */
    void start(int mode) {
        // commit() writes synchronously, so the mode is stored before the new activity reads it.
        prefs().edit().putInt("bubble_level", mode).commit();
        launch();
    }

    /** Starts the activity as the launcher does and lets the set-up run. */
    void launch() {
        // The previous activity is torn down first, and a paused activity stops its sensors, so
        // only the new one reacts to later samples.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup() runs create, start and resume and makes the window visible, as a launcher start
        // does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Waits out the 500 ms delay and runs the layout pass that the set-up waits for. */
    void settle() {
        idle(600);
        // A fresh layout request forces the pass that fires global layout listeners; the 20 ms
        // idle lets that pass and anything it posts run.
        activity.getWindow().getDecorView().requestLayout();
        idle(20);
    }

    void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task that falls due;
        // in the instrumented package, the activity's currentTimeMillis moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void sample(float x, float y, float z) {
        // 20,000,000 ns is 20 ms, so samples arrive at the rate of 50 per second.
        time += 20_000_000L;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z}).setTimestamp(time)
                .build());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // idle(0) runs what the click posted without moving the clock.
        idle(0);
    }

    String readout() {
        // Reads like "3° -2°": the x text, a space, then the y text.
        return activity.xValueText.getText() + " " + activity.yValueText.getText();
    }

    boolean shows(ImageView view, int drawable) {
        // Drawables loaded from the same resource share one constant state, so comparing states
        // tells which icon is set without comparing pixels.
        return view.getDrawable().getConstantState()
                == context.getDrawable(drawable).getConstantState();
    }

    boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    int roundBubbleX() {
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) activity.roundBubbleImage.getLayoutParams();
        // Centre x of the round bubble in container pixels: its left margin plus half its width.
        return lp.leftMargin + activity.roundBubbleImage.getWidth() / 2;
    }

    int leftMargin(View bubble) {
        return ((RelativeLayout.LayoutParams) bubble.getLayoutParams()).leftMargin;
    }

    int topMargin(View bubble) {
        return ((ViewGroup.MarginLayoutParams) bubble.getLayoutParams()).topMargin;
    }

    @Test
    public void startShowsStoredModeBannersAndGeometry() {
        start(2);
        assertTrue(shows(activity.levelChangeButton, R.drawable.ic_horizontal));
        assertTrue(shows(activity.soundSecondButton, R.drawable.ic_sound_on));
        // Each banner container must hold an AdView as its first child, which shows setupAdView
        // ran on both.
        for (int id : new int[] {R.id.adMobView, R.id.adMobView1}) {
            ViewGroup banner = activity.findViewById(id);
            assertTrue(banner.getChildAt(0) instanceof AdView);
        }
        FrameLayout round = activity.roundBubbleContainer;
        assertTrue(round.getWidth() > 0);
        assertEquals(round.getWidth() / 2, activity.roundCenterX);
        assertEquals(round.getHeight() / 2, activity.roundCenterY);
        // The radius is half the shorter side, so the circle fits whichever side of the container
        // is longer.
        assertEquals(Math.min(round.getWidth(), round.getHeight()) / 2, activity.roundLevelRadius);
        assertEquals(activity.bubbleLevelContainer.getWidth() / 2, activity.bubbleLevelCenterX);
        assertTrue(activity.threeWayCenterX > 0 && activity.threeWayHorizontalMinX > 0);
        assertTrue(visible(activity.bubbleLevelContainer));
        assertFalse(visible(activity.threeWayContainer) || visible(round));
        assertTrue(visible(activity.rotationButton));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void liveReadingShowsDegreesAndMovesBubbles() {
        start(0);
        // Positions before the first sample, against which each bubble's move is compared.
        int roundX = roundBubbleX();
        int threeWayX = leftMargin(activity.threeWayRoundBubble);
        int horizontalX = leftMargin(activity.threeWayHorizontalBubble);
        int verticalY = topMargin(activity.threeWayVerticalBubble);
        int singleX = leftMargin(activity.bubbleImage);
        // Against 9.79 on z, 0.5 and 0.3 are tilts of about 2.9° and 1.8°; the readout shows them
        // as 3° and -2°, with y's sign turned.
        sample(0.5f, 0.3f, 9.79f);
        assertEquals("3° -2°", readout());
        assertTrue(roundBubbleX() > roundX);
        assertTrue(leftMargin(activity.threeWayRoundBubble) > threeWayX);
        assertTrue(leftMargin(activity.threeWayHorizontalBubble) > horizontalX);
        // For these two bubbles only a change is asserted, not a direction.
        assertNotEquals(verticalY, topMargin(activity.threeWayVerticalBubble));
        assertNotEquals(singleX, leftMargin(activity.bubbleImage));
    }

    @Test
    public void lockFreezesReadingsAndBubbles() {
        start(0);
        sample(0.5f, 0.3f, 9.79f);
        // Once locked, the reading and the bubble position from the 3°/-2° sample must survive the
        // strongly tilted (5, 5, 5) sample.
        click(R.id.lock_btn);
        assertTrue(shows(activity.lockButton, R.drawable.ic_lock));
        int roundX = roundBubbleX();
        sample(5f, 5f, 5f);
        assertEquals("3° -2°", readout());
        assertEquals(roundX, roundBubbleX());
        click(R.id.lock_btn);
        assertTrue(shows(activity.lockButton, R.drawable.ic_unlock));
        // After unlocking, the same sample must move both again.
        sample(5f, 5f, 5f);
        assertNotEquals("3° -2°", readout());
        assertNotEquals(roundX, roundBubbleX());
    }

    @Test
    public void calibrateReadsAgainstTheNextSample() {
        start(0);
        sample(0.5f, 0f, 9.79f);
        assertEquals("3° 0°", readout());
        // After calibrating, the next sample becomes the zero reference, so the same 3° tilt now
        // reads 0°.
        click(R.id.calibration_btn);
        sample(0.5f, 0f, 9.79f);
        assertEquals("0° 0°", readout());
        // 600 flat samples, many times the thirty the average covers, leave only flat readings,
        // and against the 3° reference these read -3°.
        for (int i = 0; i < 600; i++) {
            sample(0f, 0f, 9.81f);
        }
        assertEquals("-3° 0°", readout());
        // Calibrating again while flat sets the reference back to flat.
        click(R.id.calibration_btn);
        sample(0f, 0f, 9.81f);
        assertEquals("0° 0°", readout());
    }

    @Test
    public void modeButtonCyclesAndStoresTheMode() {
        start(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.bubble_level_change_btn);
        // Each click moves the mode along 0 → 1 → 2 → 0 and stores it; the -1 default makes the
        // check fail if nothing was stored.
        assertEquals(1, prefs().getInt("bubble_level", -1));
        assertTrue(visible(activity.roundBubbleContainer) && !visible(activity.threeWayContainer));
        assertTrue(shows(activity.levelChangeButton, R.drawable.ic_bubble));
        // Mode 1, the round level, may rotate freely but hides the rotation and first sound
        // buttons, leaving only the second sound button.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
        assertFalse(visible(activity.rotationButton) || visible(activity.soundButton));
        assertTrue(visible(activity.soundSecondButton));
        click(R.id.bubble_level_change_btn);
        assertEquals(2, prefs().getInt("bubble_level", -1));
        assertTrue(visible(activity.bubbleLevelContainer) && !visible(activity.roundBubbleContainer));
        assertTrue(shows(activity.levelChangeButton, R.drawable.ic_horizontal));
        assertTrue(visible(activity.rotationButton));
        click(R.id.bubble_level_change_btn);
        assertEquals(0, prefs().getInt("bubble_level", -1));
        assertTrue(visible(activity.threeWayContainer) && !visible(activity.bubbleLevelContainer));
        assertTrue(shows(activity.levelChangeButton, R.drawable.ic_bubble_horizontal));
        // Back in mode 0, the three-way level, orientation is fixed to portrait and the first
        // sound button returns.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(visible(activity.soundButton) && !visible(activity.soundSecondButton));
    }

    @Test
    public void rotationButtonLocksAndReleasesOrientation() {
        start(2);
        // In mode 2, the rotation button toggles between portrait only and free rotation, and its
        // icon shows the current state.
        click(R.id.bubble_level_rotation_btn);
        assertTrue(shows(activity.rotationButton, R.drawable.ic_rotate_off));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.bubble_level_rotation_btn);
        assertTrue(shows(activity.rotationButton, R.drawable.ic_rotate_on));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }

    @Test
    public void infoButtonShowsDialogThatOkCloses() {
        start(0);
        click(R.id.info_btn);
        // getLatestAlertDialog gives the dialog shown last, which is the one the info button
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.info), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.info_text), shadowOf(dialog).getMessage().toString());
        // The positive button must close the dialog; idle(0) lets the dismissal run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void soundButtonsSwapIconsAndStoreChoice() {
        start(0);
        click(R.id.ll_sound);
        // The default is the opposite of the expected value, so the check fails unless a choice
        // was stored; the same holds below.
        assertFalse(prefs().getBoolean("sound", true));
        assertTrue(shows(activity.soundButton, R.drawable.ic_sound_off));
        assertTrue(shows(activity.soundSecondButton, R.drawable.ic_sound_off));
        click(R.id.sound_second_btn);
        assertTrue(prefs().getBoolean("sound", false));
        assertTrue(shows(activity.soundButton, R.drawable.ic_sound_on));
        assertTrue(shows(activity.soundSecondButton, R.drawable.ic_sound_on));
    }

    @Test
    public void levelSoundPlaysAtMostEveryTwoSecondsWhileOn() {
        start(0);
        // A flat sample is level, so it plays the sound: a player exists and is playing.
        sample(0f, 0f, 9.81f);
        MediaPlayer first = activity.mediaPlayer;
        assertNotNull(first);
        assertTrue(first.isPlaying());
        // Only 1 s of clock has passed, so the next level sample must reuse the player, not
        // replace it.
        idle(1000);
        sample(0f, 0f, 9.81f);
        assertSame(first, activity.mediaPlayer);
        // At 2.1 s after the first play, a new player is made.
        idle(1100);
        sample(0f, 0f, 9.81f);
        MediaPlayer second = activity.mediaPlayer;
        assertNotSame(first, second);
        // With sound off, a level sample makes no new player, even 2.1 s later.
        click(R.id.ll_sound);
        idle(2100);
        sample(0f, 0f, 9.81f);
        assertSame(second, activity.mediaPlayer);
    }

    @Test
    public void levelRulesPerMode() {
        // {mode, x, y, plays}: round needs both axes level, single-axis only x, three-way either.
        float[][] cases = {
                {1, 0f, 1f, 0}, {1, 0f, 0f, 1}, {2, 0f, 1f, 1}, {2, 1f, 0f, 0}, {0, 1f, 0f, 1},
                {0, 1f, 1f, 0}
        };
        for (float[] c : cases) {
            // Each case launches anew, so mediaPlayer starts null and only this case's sample can
            // set it; the mode is cast back from the float array.
            start((int) c[0]);
            // Against 9.8, an axis value of 1 is a tilt of about 5.8°, which is off level; 0 is
            // level.
            sample(c[1], c[2], 9.8f);
            assertEquals("mode " + c[0] + " x " + c[1] + " y " + c[2], c[3] == 1,
                    activity.mediaPlayer != null);
        }
    }

    @Test
    public void averageCoversThirtySamples() {
        start(0);
        for (int i = 0; i < 29; i++) {
            sample(0f, 0f, 9.81f);
        }
        // 29 flat samples and then one of 100 on x alone; the exact strings pin how the activity
        // averages, so changing its window or formula changes them.
        sample(100f, 0f, 0f);
        assertEquals("22° 0°", readout());
        sample(0f, 0f, 9.81f);
        assertEquals("1° 0°", readout());
    }

    @Test
    public void bubblesAreHeldInsideCircleAndTubes() {
        start(0);
        // Equal and opposite x and y well beyond level push every bubble to its stop.
        sample(9f, -9f, 0.1f);
        // The round bubble's centre may reach the level radius, less the bubble radius and 2 px.
        double rim = activity.roundLevelRadius - activity.roundBubbleRadius - 2;
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) activity.roundBubbleImage.getLayoutParams();
        int dy = lp.topMargin + activity.roundBubbleImage.getHeight() / 2 - activity.roundCenterY;
        // Equal tilts put the bubble on the 45° diagonal, so the x and y offsets are each rim/√2;
        // the 1.5 px tolerance covers integer margins.
        assertEquals(rim / Math.sqrt(2), roundBubbleX() - activity.roundCenterX, 1.5);
        assertEquals(rim / Math.sqrt(2), dy, 1.5);
        int width = activity.bubbleLevelContainer.getWidth();
        // The single-axis bubble stops with its centre bubbleMinX from the right end.
        assertEquals(width - activity.bubbleMinX - activity.bubbleImage.getWidth() / 2,
                leftMargin(activity.bubbleImage));
        width = activity.threeWayHorizontalContainer.getWidth();
        assertEquals(width - activity.threeWayHorizontalMinX
                - activity.threeWayHorizontalBubble.getWidth() / 2,
                leftMargin(activity.threeWayHorizontalBubble));
        // The vertical tube's end margin comes from its own height.
        int height = activity.threeWayVerticalContainer.getHeight();
        // For a 700 px tube, (int)(700 × 0.5) = 350 and 350 / 7 = 50, so the bubble's centre stops
        // 50 px from the bottom.
        assertEquals(height - (int) ((int) (height * 0.5) / 7.0f)
                - activity.threeWayVerticalBubble.getHeight() / 2,
                topMargin(activity.threeWayVerticalBubble));
    }

    @Test
    public void deviceRotationSetsLevelsUpAnew() {
        start(1);
        int portraitWidth = activity.roundBubbleContainer.getWidth();
        RuntimeEnvironment.setQualifiers("+land");
        // +land switches the qualifiers to landscape, and configurationChange() passes the new
        // configuration to the activity.
        controller.configurationChange();
        settle();
        // The same instance remains, so the activity handles the change itself rather than being
        // recreated.
        assertSame(activity, controller.get());
        int width = activity.roundBubbleContainer.getWidth();
        assertTrue(width > portraitWidth);
        assertEquals(width / 2, activity.roundCenterX);
        // In landscape the height is the shorter side, so the radius is half the height.
        assertEquals(activity.roundBubbleContainer.getHeight() / 2, activity.roundLevelRadius);
        assertTrue(visible(activity.roundBubbleContainer));
    }

    @Test
    public void pauseStopsSensorsAndResumeStartsThem() {
        start(0);
        controller.pause();
        // While paused, samples must not reach the readout, which keeps its starting 0° 0°.
        sample(0.5f, 0.3f, 9.79f);
        assertEquals("0° 0°", readout());
        // After resuming, the activity listens again, so the same sample now registers.
        controller.resume();
        sample(0.5f, 0.3f, 9.79f);
        assertEquals("3° -2°", readout());
    }

    @Test
    public void backReportsOkAndCloses() {
        start(0);
        activity.onBackPressed();
        // Back must set RESULT_OK and finish the activity.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
