/*
 * Runs a spirit-level screen: accelerometer readings are low-pass filtered, turned to match the
 * current display rotation, converted to two tilt angles, averaged over the last 30 samples,
 * optionally offset by a captured calibration, and then used to place bubble images and degree
 * labels. Three level views share those angles: a round level, a single horizontal bar, and a
 * three-way view with a round bubble plus horizontal and vertical bars. The stored "bubble_level"
 * preference (0, 1 or 2) picks which view is visible and which sound rule applies. Pixel geometry
 * lives in fields that onSensorChanged only reads; the layout callback in onConfigurationChanged
 * fills them from measured container sizes.
 */
package brirelio.bubble.level.surface;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import unnamed.BaseActivity;
import unnamed.InfoDialogOkListener;
import unnamed.LevelLayoutListener;

/**
 * The same instance is both the sensor listener and the click listener for every button, so
 * onSensorChanged and onClick share all the fields below on the main thread.
 */
public class MainActivity extends BaseActivity implements SensorEventListener,
        View.OnClickListener {

    /**
     * While true, onSensorChanged does nothing, so bubbles and labels stay where the last accepted
     * reading put them; filter state and history stop advancing too.
     */
    public boolean locked;

    /**
     * While true, modes 1 and 2 keep whatever orientation the rotation button requested; mode 0
     * forces portrait regardless.
     */
    public boolean rotationLocked;

    public TextView xValueText;

    public TextView yValueText;

    public ImageView calibrationButton;

    public ImageView levelChangeButton;

    public ImageView rotationButton;

    public ImageView infoButton;

    public ImageView soundButton, soundSecondButton;

    public LinearLayout soundLayout;

    public ImageView lockButton;

    public ImageView roundBubbleImage;

    public ImageView bubbleImage;

    public ImageView threeWayRoundBubble;

    public ImageView threeWayHorizontalBubble;

    public ImageView threeWayVerticalBubble;

    public FrameLayout roundBubbleContainer;

    public RelativeLayout bubbleLevelContainer;

    public RelativeLayout threeWayContainer;

    public RelativeLayout threeWayVerticalContainer;

    public RelativeLayout threeWayHorizontalContainer;

    public RelativeLayout threeWayCenterLayout;

    /**
     * Round-level geometry in pixels, set in the layout callback: the center is the container
     * midpoint, the radius half its shorter side, and the bubble radius 24% of that.
     */
    public int roundLevelRadius;

    public float roundBubbleRadius;

    public int roundCenterX;

    public int roundCenterY;

    /**
     * Basic bar: bubbleRange is half the container width and bubbleMinX the margin the bubble
     * center keeps from each end.
     */
    public int bubbleRange;

    public int bubbleMinX;

    /**
     * Three-way round level, computed the same way as the round level but from the three-way
     * center layout.
     */
    public int threeWayLevelRadius;

    public float threeWayBubbleRadius;

    public int threeWayCenterX;

    public int threeWayCenterY;

    public int bubbleLevelCenterX;

    public int threeWayVerticalCenterY;

    /**
     * Centers and end margins of the three-way bars; the Range fields are only used to derive the
     * Min values.
     */
    public int threeWayHorizontalCenter;

    public int threeWayHorizontalRange;

    public int threeWayVerticalRange;

    public int threeWayHorizontalMinX;

    public int threeWayVerticalMinY;

    /**
     * Last 30 corner angles in radians, filled in order for the first 30 samples, then shifted
     * left by one per sample with the newest at the end.
     */
    public float[] xHistory = new float[30];

    /**
     * Facing-angle history, kept in step with xHistory and indexed by the same counter.
     */
    public float[] yHistory = new float[30];

    public SensorManager sensorManager;

    public Sensor accelerometer;

    public Sensor gyroscope;

    /**
     * Filtered gravity in screen axes: x and y are picked and signed by the axisMap row for
     * displayRotation, z passes through.
     */
    public float[] adjustedGravity = new float[] {
            0.0f, 0.0f, 0.0f
    };

    /**
     * Length of adjustedGravity; the tilt angles divide by it, so a zero vector yields NaN angles.
     */
    public float gravityMagnitude = 0.0f;

    /**
     * Number of filled history slots; it stops at 30, and from then on every sample goes through
     * the averaging branch.
     */
    public int sampleCount = 0;

    /**
     * Surface rotation value 0–3, used as the axisMap row and to choose a fixed orientation when
     * rotation is locked.
     */
    public int displayRotation;

    /**
     * One row per display rotation: {sign of screen x, sign of screen y, sensor index for screen
     * x, sensor index for screen y}. Rotation 0 gives x = values[0], y = -values[1]; rotation 1
     * gives x = -values[1], y = -values[0]; rotation 2 gives x = -values[0], y = values[1];
     * rotation 3 gives x = values[1], y = values[0].
     */
    public final int[][] axisMap = new int[][] {
            new int[] {
                    1, -1, 0, 1
            }, new int[] {
                    -1, -1, 1, 0
            }, new int[] {
                    -1, 1, 0, 1
            }, new int[] {
                    1, 1, 1, 0
            }
    };

    /**
     * When true, calibrationOffset is subtracted from every new reading; turning it off keeps the
     * old offset but stops applying it.
     */
    public boolean calibrated;

    /**
     * Corner and facing angles in radians, captured from the first sample after calibration was
     * switched on.
     */
    public float[] calibrationOffset = new float[] {
            0.0f, 0.0f
    };

    /**
     * Latest corner and facing angles in radians after averaging and any calibration; replaced by
     * a new array on each sample.
     */
    public float[] tiltAngles = new float[] {
            0.0f, 0.0f
    };

    /**
     * Per-axis low-pass state starting at zero; with factor 0.01 a steady reading is reached
     * halfway after about 69 events (0.99^69 ≈ 0.5), so the bubble drifts into place after launch.
     */
    public float[] filteredValues = new float[] {
            0.0f, 0.0f, 0.0f
    };

    /**
     * Set by the calibration button and consumed by the next accelerometer event, which copies
     * that event's angles into calibrationOffset.
     */
    public boolean calibrationPending;

    /**
     * Loaded from the "sound" preference with default on, and written back whenever a sound
     * control is toggled.
     */
    public boolean soundOn;

    /**
     * Wall-clock time of the last sound started; it starts at 0, so the first qualifying reading
     * plays at once when sound is on.
     */
    public long lastSoundTime;

    /**
     * Player for the most recent sound; its completion listener releases it while this field keeps
     * pointing at it.
     */
    public MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout, so it has to come first.
        setContentView(R.layout.activity_main);

        FrameLayout adMobView = findViewById(R.id.adMobView);
        setupAdView(adMobView);
        FrameLayout adMobView1 = findViewById(R.id.adMobView1);
        setupAdView(adMobView1);

        // Hardware volume keys then adjust the music stream, which is the stream a MediaPlayer
        // uses by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        soundOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sound", true);

        // Initial row index for axisMap; afterwards it changes only in onConfigurationChanged.
        displayRotation = getWindow().getWindowManager().getDefaultDisplay()
                .getRotation();

        roundBubbleContainer = findViewById(R.id.round_bubble_level_container);
        bubbleLevelContainer = findViewById(R.id.bubble_level_container);
        threeWayContainer = findViewById(R.id.three_way_bubble_level_container);
        threeWayCenterLayout = findViewById(R.id.three_way_center_layout);
        threeWayVerticalContainer = findViewById(R.id.three_way_vertical_container);
        threeWayHorizontalContainer = findViewById(R.id.three_way_horizontal_container);

        lockButton = findViewById(R.id.lock_btn);
        lockButton.setOnClickListener(this);

        calibrationButton = findViewById(R.id.calibration_btn);
        calibrationButton.setOnClickListener(this);

        levelChangeButton = findViewById(R.id.bubble_level_change_btn);
        levelChangeButton.setOnClickListener(this);

        rotationButton = findViewById(R.id.bubble_level_rotation_btn);
        rotationButton.setOnClickListener(this);

        infoButton = findViewById(R.id.info_btn);
        infoButton.setOnClickListener(this);

        soundButton = findViewById(R.id.sound_btn);
        soundLayout = findViewById(R.id.ll_sound);
        soundLayout.setOnClickListener(this);

        soundSecondButton = findViewById(R.id.sound_second_btn);
        soundSecondButton.setOnClickListener(this);

        // Both sound controls always show the same state; the mode decides which one is visible.
        if (soundOn) {
            soundButton.setImageResource(R.drawable.ic_sound_on);
            soundSecondButton.setImageResource(R.drawable.ic_sound_on);
        } else {
            soundButton.setImageResource(R.drawable.ic_sound_off);
            soundSecondButton.setImageResource(R.drawable.ic_sound_off);
        }
        xValueText = findViewById(R.id.x_value_tv);
        yValueText = findViewById(R.id.y_value_tv);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without that sensor; the registration in
        // onResume is wrapped in try/catch.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        //Round level image view
        roundBubbleImage = findViewById(R.id.round_bubble_img_view);
        //Basic and three way level image views
        bubbleImage = findViewById(R.id.bubble_img_view);
        threeWayRoundBubble = findViewById(R.id.three_way_round_bubble_img_view);
        threeWayVerticalBubble = findViewById(R.id.three_way_vertical_bubble_img_view);
        threeWayHorizontalBubble = findViewById(R.id.three_way_horizontal_bubble_img_view);

        // The mode icon matches the one onClick sets when entering that mode: 0 is three-way, 1
        // round, and anything else the basic bar.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("bubble_level", 0) == 0) {
            levelChangeButton.setImageResource(R.drawable.ic_bubble_horizontal);
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("bubble_level", 0)
                == 1) {
            levelChangeButton.setImageResource(R.drawable.ic_bubble);
        } else {
            levelChangeButton.setImageResource(R.drawable.ic_horizontal);
        }

        //this listener is used to determine if the layout is complete
        //use this to access height and width
        if (roundBubbleImage != null) {
            // A global layout listener fires after views are measured, so it can read real
            // container sizes.
            roundBubbleImage.getViewTreeObserver().addOnGlobalLayoutListener(
                    new LevelLayoutListener(this)
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Removes this listener from every sensor, including the fastest-rate registration
            // made in onConfigurationChanged; any exception is ignored.
            sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Both sensors feed the same callback, but onSensorChanged acts only on accelerometer
            // events.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Hands RESULT_OK back to the starting activity, then closes.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Nothing runs while locked, so filtering, history and a pending calibration capture all
        // wait until unlock.
        if (!locked && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

            // Every sensor this listener is registered for arrives here; only the accelerometer's
            // readings feed the three-entry gravity filter.
            float[] clonedValues = event.values.clone();

            // Assumes three values per event, matching the length of filteredValues.
            float[] valuesToUse = clonedValues;
            if (filteredValues != null) {
                // Exponential low-pass: each axis moves 1% of the way toward the new reading, e.g.
                // state 0 and reading 9.8 give 0.098.
                for (int i = 0; i < clonedValues.length; i++) {
                    filteredValues[i] =
                            filteredValues[i] + 0.01f * (clonedValues[i] - filteredValues[i]);
                }
                valuesToUse = filteredValues;
            }

            // Keeps filteredValues pointing at the state just used, so the next event continues
            // from it.
            filteredValues = valuesToUse;
            // Example at rotation 1 with filtered (2, 9, 1): x = -9, y = -2, z = 1.
            adjustedGravity = new float[] {
                    axisMap[displayRotation][0] * filteredValues[axisMap[displayRotation][2]],
                    axisMap[displayRotation][1] * filteredValues[axisMap[displayRotation][3]],
                    filteredValues[2]
            };
            // Full magnitude of the filtered vector, used to normalise each component before asin.
            gravityMagnitude =
                    (float) Math.sqrt(adjustedGravity[0] * adjustedGravity[0]
                            + adjustedGravity[1]
                            * adjustedGravity[1] + adjustedGravity[2] * adjustedGravity[2]);

            // Normalize the gravity vector and get angles from the sides
            // and front
            float cornerAngle = (float) Math.asin(adjustedGravity[0] / gravityMagnitude);
            // Flat (0, 0, 9.81) gives both angles 0, while x = 4.905 over magnitude 9.81 gives
            // asin(0.5), 30°.
            float facingAngle = (float) Math.asin(adjustedGravity[1] / gravityMagnitude);

            // Until 30 samples exist the raw angle is shown; afterwards the shown angle is the
            // mean of the 30 most recent.
            if (sampleCount >= xHistory.length) {
                float cornerAngleSum = cornerAngle;
                float facingAngleSum = facingAngle;
                // Shift array to make room
                for (int i = 1; i < xHistory.length; i++) {
                    xHistory[i - 1] = xHistory[i];
                    yHistory[i - 1] = yHistory[i];
                    // Each slot is summed before it is overwritten, so the sum covers old entries
                    // 1–29 plus the new angle: exactly the 30 values the array holds after this
                    // step.
                    cornerAngleSum += xHistory[i];
                    facingAngleSum += yHistory[i];
                }
                xHistory[xHistory.length - 1] = cornerAngle;
                yHistory[xHistory.length - 1] = facingAngle;
                // The averages are shown, while the history keeps the unaveraged angles.
                facingAngle = facingAngleSum / xHistory.length;
                cornerAngle = cornerAngleSum / xHistory.length;
            } else {
                xHistory[sampleCount] = cornerAngle;
                // The post-increment advances the counter once, after both arrays are written at
                // the same slot.
                yHistory[sampleCount++] = facingAngle;
            }

            tiltAngles = new float[] {
                    cornerAngle, facingAngle
            };

            // Capture happens before the subtraction below, so the calibrating sample itself reads
            // 0, 0 and later ones are relative to it.
            if (calibrationPending) {
                calibrationPending = false;
                calibrationOffset[0] = tiltAngles[0];
                calibrationOffset[1] = tiltAngles[1];
            }

            if (calibrated) {
                tiltAngles[0] -= calibrationOffset[0];
                tiltAngles[1] -= calibrationOffset[1];
            }

            // Rounded whole degrees drive both the labels and the sound triggers, so any angle in
            // [-0.5°, 0.5°) counts as level.
            int xDegreesValue = (int) (Math.round(Math.toDegrees(tiltAngles[0])));
            int yDegreesValue = (int) (Math.round(Math.toDegrees(tiltAngles[1])));

            // Sound rule per mode: round (1) needs both axes level, basic bar (2) only the corner
            // axis, three-way (0 or any other value) either axis; playBubbleSound throttles
            // repeats.
            if (PreferenceManager.getDefaultSharedPreferences(this).getInt("bubble_level", 0) == 1) {
                if ((xDegreesValue == 0) && (yDegreesValue == 0)) {
                    playBubbleSound();
                }
            } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("bubble_level", 0)
                    == 2) {
                if (xDegreesValue == 0) {
                    playBubbleSound();
                }
            } else {
                if ((xDegreesValue == 0) || (yDegreesValue == 0)) {
                    playBubbleSound();
                }
            }
            // Maps ±45° (π/4) to ±roundLevelRadius: with radius 200, 22.5° puts the bubble 100 px
            // from the center, while 60° would overshoot to about 267 px and gets pulled back
            // below.
            double bubbleX = roundCenterX
                    + ((tiltAngles[0] / (float) (Math.PI / 4)) * roundLevelRadius);
            double bubbleY = roundCenterY
                    + ((tiltAngles[1] / (float) (Math.PI / 4)) * roundLevelRadius);

            // π/2 − atan2(dx, dy) is the same bearing as atan2(dy, dx), so the cos and sin below
            // point the same way as the unclamped offset.
            final double bubbleAngle = (Math.PI / 2) - Math.atan2(bubbleX - roundCenterX,
                    bubbleY - roundCenterY);

            // Outside the ring, the bubble moves along the same bearing to radius R − r − 2, the
            // limit isInsideRoundBounds tests against.
            if (!isInsideRoundBounds(bubbleX, bubbleY)) {
                bubbleX = roundCenterX + ((roundLevelRadius - roundBubbleRadius - 2)
                        * Math.cos(bubbleAngle));
                bubbleY = roundCenterY + ((roundLevelRadius - roundBubbleRadius - 2)
                        * Math.sin(bubbleAngle));
            }

            // display bubbles
            int bubbleLeftMargin = (int) bubbleX - roundBubbleImage.getWidth() / 2;
            // Margins set the top-left corner, so half the image size is subtracted to center the
            // image on the computed point.
            int bubbleTopMargin = (int) bubbleY - roundBubbleImage.getHeight() / 2;
            // This cast requires the round bubble's parent to be a FrameLayout; the casts for the
            // other bubbles require RelativeLayout parents.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) roundBubbleImage
                    .getLayoutParams();
            lp.leftMargin = bubbleLeftMargin;
            lp.topMargin = bubbleTopMargin;
            roundBubbleImage.setLayoutParams(lp);

            // The corner angle drives every horizontal position and the facing angle every
            // vertical one.
            float pitch = tiltAngles[0];
            float roll = tiltAngles[1];

            // The basic bar moves even while its container is hidden; all level views are updated
            // on every sample.
            setHorizontalBubblePosition(pitch);

            // Calculate the position of the bubble
            bubbleX = threeWayCenterX + ((pitch / (float) (Math.PI / 4)) * threeWayLevelRadius);
            // Same mapping as the round level, scaled to the three-way circle's center and radius.
            bubbleY = threeWayCenterY + ((roll / (float) (Math.PI / 4)) * threeWayLevelRadius);

            final double threeWayBubbleAngle =
                    (Math.PI / 2) - Math.atan2(bubbleX - threeWayCenterX,
                            bubbleY - threeWayCenterY);

            // Clamped onto the three-way circle exactly as the round bubble is clamped onto its
            // ring.
            if (!isInsideThreeWayBounds(bubbleX, bubbleY)) {
                bubbleX = threeWayCenterX + ((threeWayLevelRadius - threeWayBubbleRadius - 2)
                        * Math.cos(threeWayBubbleAngle));
                bubbleY = threeWayCenterY + ((threeWayLevelRadius - threeWayBubbleRadius - 2)
                        * Math.sin(threeWayBubbleAngle));
            }

            //display bubbles
            bubbleLeftMargin = (int) bubbleX - threeWayRoundBubble.getWidth() / 2;
            bubbleTopMargin = (int) bubbleY - threeWayRoundBubble.getHeight() / 2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) threeWayRoundBubble
                    .getLayoutParams();
            layoutParams.leftMargin = bubbleLeftMargin;
            layoutParams.topMargin = bubbleTopMargin;
            threeWayRoundBubble.setLayoutParams(layoutParams);

            // ±45° spans 0 to twice the center, i.e. the full container width. Example: width 700
            // gives center 350 and minX 50; 22.5° gives 525, while 60° gives 816, which the clamp
            // below turns into 650.
            int horizontalBubbleLeftMargin =
                    (int) (threeWayHorizontalCenter + (pitch / (float) (Math.PI / 4))
                            * threeWayHorizontalCenter);

            // Keeps the bubble center within [minX, width − minX].
            if (horizontalBubbleLeftMargin < threeWayHorizontalMinX) {
                horizontalBubbleLeftMargin = threeWayHorizontalMinX;
            } else if (horizontalBubbleLeftMargin + threeWayHorizontalMinX
                    > threeWayHorizontalContainer.getWidth()) {
                horizontalBubbleLeftMargin = threeWayHorizontalContainer.getWidth()
                        - threeWayHorizontalMinX;
            }
            // Converted from center to left edge only after clamping, so the clamp limits the
            // bubble's center, not its edge.
            int bubbleLeftPosition =
                    horizontalBubbleLeftMargin - threeWayHorizontalBubble.getWidth() / 2;
            RelativeLayout.LayoutParams horizontalBubbleLayoutParams =
                    (RelativeLayout.LayoutParams) threeWayHorizontalBubble.getLayoutParams();
            horizontalBubbleLayoutParams.leftMargin = bubbleLeftPosition;
            threeWayHorizontalBubble.setLayoutParams(horizontalBubbleLayoutParams);

            // The vertical bar uses the facing angle and the container height, with the same ±45°
            // scale and end clamp.
            int verticalBubbleTopMargin =
                    (int) (threeWayVerticalCenterY + (roll / (float) (Math.PI / 4))
                            * threeWayVerticalCenterY);
            if (verticalBubbleTopMargin < threeWayVerticalMinY) {
                verticalBubbleTopMargin = threeWayVerticalMinY;
            } else if (verticalBubbleTopMargin + threeWayVerticalMinY
                    > threeWayVerticalContainer.getHeight()) {
                verticalBubbleTopMargin = threeWayVerticalContainer.getHeight()
                        - threeWayVerticalMinY;
            }
            int bubbleTopPosition =
                    verticalBubbleTopMargin - threeWayVerticalBubble.getHeight() / 2;

            RelativeLayout.LayoutParams verticalBubbleParams =
                    (RelativeLayout.LayoutParams) threeWayVerticalBubble.getLayoutParams();
            verticalBubbleParams.topMargin = bubbleTopPosition;
            threeWayVerticalBubble.setLayoutParams(verticalBubbleParams);

            // Labels show the rounded, calibrated corner and facing angles.
            xValueText.setText(xDegreesValue + "°");
            yValueText.setText(yDegreesValue + "°");
        }
    }

    /**
     * True when the whole bubble plus a 2 px gap lies strictly inside the ring: center distance +
     * bubble radius + 2 < ring radius. With R = 300 and r = 72, distances below 226 pass.
     */
    public boolean isInsideRoundBounds(double x, double y) {
        double distance = Math.sqrt(Math.pow(roundCenterX - x, 2) + Math.pow(roundCenterY - y, 2));
        return distance + roundBubbleRadius + 2 < roundLevelRadius;
    }

    /**
     * Same test against the three-way circle's center and radii.
     */
    public boolean isInsideThreeWayBounds(double x, double y) {
        double distance =
                Math.sqrt(Math.pow(threeWayCenterX - x, 2) + Math.pow(threeWayCenterY - y, 2));
        return distance + threeWayBubbleRadius + 2 < threeWayLevelRadius;
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-read so the next sample uses the axisMap row for the new rotation.
        displayRotation = getWindow().getWindowManager().getDefaultDisplay().getRotation();

        // The handler binds to the current thread's looper, the main thread here; the listener is
        // attached only after 500 ms, and geometry is recomputed on the next layout pass after
        // that.
        final Handler handlerRotation = new Handler();
        handlerRotation.postDelayed(new Runnable() {
            public void run() {
                roundBubbleImage.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() {
                                // Removed first so the recomputation runs once per configuration
                                // change, not on every later layout pass.
                                roundBubbleImage.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);

                                // Setup the leveling screen
                                // ROUND LEVEL ------------------------------------------------
                                int width = roundBubbleContainer.getWidth();
                                int height = roundBubbleContainer.getHeight();
                                // Example: a 600×800 container gives the center (300, 400).
                                roundCenterX = width / 2;
                                roundCenterY = height / 2;

                                // Half of the shorter side: 600×800 gives 300, and the bubble
                                // radius becomes (int)(300 × 0.24) = 72.
                                roundLevelRadius = (width > height) ? roundCenterY : roundCenterX;
                                roundBubbleRadius = (int) (roundLevelRadius * 0.24);

                                //THREE WAY LEVEL --------------------------------------------------
                                int threeWayWidth = threeWayCenterLayout.getWidth();
                                int threeWayHeight = threeWayCenterLayout.getHeight();
                                threeWayCenterX = threeWayWidth / 2;
                                threeWayCenterY = threeWayHeight / 2;

                                // Same rule for the three-way circle, measured on its center
                                // layout.
                                threeWayLevelRadius =
                                        (threeWayWidth > threeWayHeight) ? threeWayCenterY
                                                : threeWayCenterX;
                                threeWayBubbleRadius = (int) (threeWayLevelRadius * 0.24);

                                //BASIC LEVEL ---------------------------------------------------------
                                width = bubbleLevelContainer.getWidth();
                                height = bubbleLevelContainer.getHeight();

                                // levelWidth differs from width only when the container is wider
                                // than tall.
                                int levelWidth = (width <= height) ? width : height;

                                bubbleLevelCenterX = width / 2;
                                // The end margin is range/2.2 when wider than tall and range/2.7
                                // otherwise: 1000 px wide landscape gives range 500 and margin
                                // 227; 600 px wide portrait gives range 300 and margin 111.
                                bubbleRange = (int) (width * 0.5);

                                if (levelWidth != width) {
                                    bubbleMinX = (int) (bubbleRange / 2.2f);
                                } else {
                                    bubbleMinX = (int) (bubbleRange / 2.7f);
                                }

                                RelativeLayout.LayoutParams layoutParamsBasic =
                                        (RelativeLayout.LayoutParams) bubbleImage.getLayoutParams();
                                layoutParamsBasic.leftMargin = 0;
                                // The bubble sits 14% down the container;
                                // setHorizontalBubblePosition reapplies the same ratio on every
                                // sample.
                                layoutParamsBasic.topMargin = (int) (height * 0.14);
                                bubbleImage.setLayoutParams(layoutParamsBasic);

                                //horizontal and vertical layout ---------------------------------------------------------
                                width = threeWayHorizontalContainer.getWidth();
                                height = threeWayHorizontalContainer.getHeight();
                                threeWayHorizontalCenter = width / 2;
                                threeWayHorizontalRange = (int) (width * 0.5);

                                // The horizontal bar's end margin is a seventh of half the width,
                                // e.g. 700 px gives 50.
                                threeWayHorizontalMinX = (int) (threeWayHorizontalRange / 7.0f);
                                RelativeLayout.LayoutParams layoutParams =
                                        (RelativeLayout.LayoutParams) threeWayHorizontalBubble
                                                .getLayoutParams();
                                layoutParams.topMargin = (int) (height * 0.14);
                                threeWayHorizontalBubble.setLayoutParams(layoutParams);

                                //vertical layout
                                width = threeWayVerticalContainer.getWidth();
                                height = threeWayVerticalContainer.getHeight();
                                // The vertical bar mirrors the horizontal one along the height,
                                // with its bubble inset 14% from the left.
                                threeWayVerticalCenterY = height / 2;

                                threeWayVerticalRange = (int) (height * 0.5);
                                threeWayVerticalMinY = (int) (threeWayVerticalRange / 7.0f);

                                RelativeLayout.LayoutParams verticalBubbleParams =
                                        (RelativeLayout.LayoutParams) threeWayVerticalBubble
                                                .getLayoutParams();
                                verticalBubbleParams.leftMargin = (int) (width * 0.14);
                                threeWayVerticalBubble.setLayoutParams(verticalBubbleParams);

                                // Visibility, orientation and sound-control choices repeat those
                                // in onClick for each mode, so a change to one must be made in
                                // both places.
                                if (PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                                        .getInt("bubble_level", 0) == 1) {
                                    roundBubbleContainer.setVisibility(View.VISIBLE);
                                    threeWayContainer.setVisibility(View.INVISIBLE);
                                    bubbleLevelContainer.setVisibility(View.INVISIBLE);
                                    if (!rotationLocked) {
                                        setRequestedOrientation(
                                                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                    }
                                    rotationButton.setVisibility(View.INVISIBLE);
                                    soundButton.setVisibility(View.GONE);
                                    soundSecondButton.setVisibility(View.VISIBLE);
                                } else if (PreferenceManager
                                        .getDefaultSharedPreferences(MainActivity.this)
                                        .getInt("bubble_level", 0) == 2) {
                                    roundBubbleContainer.setVisibility(View.INVISIBLE);
                                    threeWayContainer.setVisibility(View.INVISIBLE);
                                    bubbleLevelContainer.setVisibility(View.VISIBLE);
                                    if (!rotationLocked) {
                                        setRequestedOrientation(
                                                ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                                    }
                                    rotationButton.setVisibility(View.VISIBLE);
                                    soundButton.setVisibility(View.GONE);
                                    soundSecondButton.setVisibility(View.VISIBLE);
                                } else {
                                    roundBubbleContainer.setVisibility(View.INVISIBLE);
                                    threeWayContainer.setVisibility(View.VISIBLE);
                                    bubbleLevelContainer.setVisibility(View.INVISIBLE);
                                    // Mode 0 asks for portrait here even when rotation is locked.
                                    setRequestedOrientation(
                                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    rotationButton.setVisibility(View.INVISIBLE);
                                    soundButton.setVisibility(View.VISIBLE);
                                    soundSecondButton.setVisibility(View.GONE);
                                }

                                // Re-registers both sensors; the accelerometer now requests the
                                // fastest rate instead of the game rate used in onResume.
                                sensorManager.registerListener(MainActivity.this, accelerometer,
                                        SensorManager.SENSOR_DELAY_FASTEST);
                                sensorManager.registerListener(MainActivity.this, gyroscope,
                                        SensorManager.SENSOR_DELAY_GAME);
                            }
                        });
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        // Each case flips one piece of state and updates the matching icon.
        switch (v.getId()) {
            case R.id.lock_btn:
                // Only the flag changes here; the freeze itself happens in onSensorChanged.
                if (locked) {
                    locked = false;

                    lockButton.setImageResource(R.drawable.ic_unlock);
                } else {
                    locked = true;

                    lockButton.setImageResource(R.drawable.ic_lock);
                }
                break;
            case R.id.calibration_btn:
                // Switching on also sets calibrationPending, so the next sample becomes the zero
                // reference; switching off only stops the subtraction. Both branches set the same
                // icon.
                if (calibrated) {
                    calibrated = false;

                    calibrationButton.setImageResource(R.drawable.calibrate);
                } else {
                    calibrated = true;
                    calibrationPending = true;

                    calibrationButton.setImageResource(R.drawable.calibrate);
                }
                break;
            case R.id.bubble_level_change_btn:
                // Modes cycle 0 → 1 → 2 → 0, and any stored value other than 0 or 1 takes the last
                // branch and becomes 0. commit writes synchronously, and onSensorChanged reads the
                // preference on each event, so the sound rule follows the new mode at once.
                if (PreferenceManager.getDefaultSharedPreferences(this).getInt("bubble_level", 0)
                        == 0) {
                    roundBubbleContainer.setVisibility(View.VISIBLE);
                    threeWayContainer.setVisibility(View.INVISIBLE);
                    bubbleLevelContainer.setVisibility(View.INVISIBLE);
                    levelChangeButton.setImageResource(R.drawable.ic_bubble);
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putInt("bubble_level", 1).commit();
                    if (!rotationLocked) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                    rotationButton.setVisibility(View.INVISIBLE);
                    soundButton.setVisibility(View.GONE);
                    soundSecondButton.setVisibility(View.VISIBLE);
                } else if (PreferenceManager.getDefaultSharedPreferences(this)
                        .getInt("bubble_level", 0) == 1) {
                    roundBubbleContainer.setVisibility(View.INVISIBLE);
                    threeWayContainer.setVisibility(View.INVISIBLE);
                    bubbleLevelContainer.setVisibility(View.VISIBLE);
                    levelChangeButton.setImageResource(R.drawable.ic_horizontal);
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putInt("bubble_level", 2).commit();
                    if (!rotationLocked) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                    rotationButton.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.GONE);
                    soundSecondButton.setVisibility(View.VISIBLE);
                } else {
                    roundBubbleContainer.setVisibility(View.INVISIBLE);
                    threeWayContainer.setVisibility(View.VISIBLE);
                    bubbleLevelContainer.setVisibility(View.INVISIBLE);
                    levelChangeButton.setImageResource(R.drawable.ic_bubble_horizontal);
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putInt("bubble_level", 0).commit();
                    // Entering mode 0 forces portrait without changing rotationLocked.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    rotationButton.setVisibility(View.INVISIBLE);
                    soundButton.setVisibility(View.VISIBLE);
                    soundSecondButton.setVisibility(View.GONE);
                }

                break;
            case R.id.bubble_level_rotation_btn:
                // Unlocking restores full sensor rotation; locking pins the orientation matching
                // the displayRotation last recorded.
                if (rotationLocked) {
                    rotationLocked = false;
                    rotationButton.setImageResource(R.drawable.ic_rotate_on);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                } else {
                    rotationLocked = true;
                    rotationButton.setImageResource(R.drawable.ic_rotate_off);
                    // Rotation 0 maps to portrait, 90 to landscape, 270 to reverse landscape, and
                    // any other value (180) to reverse portrait.
                    if (displayRotation == Surface.ROTATION_0) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (displayRotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (displayRotation == Surface.ROTATION_270) {
                        setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }
                break;

            case R.id.info_btn:
                AlertDialog.Builder dialogBuilder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                } else {
                    dialogBuilder = new AlertDialog.Builder(this);
                }

                dialogBuilder.setTitle(getString(R.string.info));
                dialogBuilder.setMessage(getString(R.string.info_text));
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new InfoDialogOkListener(this));
                dialogBuilder.create().show();
                break;

            // Both sound controls share one handler and keep both icons in step, whichever is
            // visible.
            case R.id.sound_second_btn:
            case R.id.ll_sound:
                if (soundOn) {
                    soundOn = false;
                    soundButton.setImageResource(R.drawable.ic_sound_off);
                    soundSecondButton.setImageResource(R.drawable.ic_sound_off);

                } else {
                    soundOn = true;
                    soundButton.setImageResource(R.drawable.ic_sound_on);
                    soundSecondButton.setImageResource(R.drawable.ic_sound_on);
                }
                // Persisted so onCreate restores the same choice on the next launch.
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("sound", soundOn)
                        .commit();

                break;
        }
    }

    /**
     * Places the basic-bar bubble: center + (pitch / 45°) × center, clamped to [bubbleMinX, width
     * − bubbleMinX], then shifted left by half the image width. Example: center 500, margin 227
     * and pitch −30° give 166, which the clamp raises to 227.
     */
    public final void setHorizontalBubblePosition(float pitch) {
        int bubbleLeftMargin = (int) (bubbleLevelCenterX + ((pitch / (float) (Math.PI / 4))
                * bubbleLevelCenterX));

        if (bubbleLeftMargin < bubbleMinX) {
            bubbleLeftMargin = bubbleMinX;
        } else if (bubbleLeftMargin + bubbleMinX > bubbleLevelContainer.getWidth()) {
            bubbleLeftMargin = bubbleLevelContainer.getWidth() - bubbleMinX;
        }
        bubbleLeftMargin -= bubbleImage.getWidth() / 2;
        RelativeLayout.LayoutParams bubbleLayoutParams =
                (RelativeLayout.LayoutParams) bubbleImage.getLayoutParams();
        bubbleLayoutParams.leftMargin = bubbleLeftMargin;
        // The top margin is recomputed from the live container height on every call.
        bubbleLayoutParams.topMargin = (int) (bubbleLevelContainer.getHeight() * 0.14);
        bubbleImage.setLayoutParams(bubbleLayoutParams);
    }

    /**
     * Plays the bubble sound only when sound is on and more than 2000 ms of wall-clock time have
     * passed since the last one.
     */
    public final void playBubbleSound() {
        if (soundOn) {
            long now = System.currentTimeMillis();
            if ((now - lastSoundTime) > 2000) {
                try {
                    // The field may still refer to a player its completion listener already
                    // released; isPlaying then throws IllegalStateException, which the catch
                    // absorbs so a new player is still created.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.reset();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A fresh player is created for every sound, replacing the previous reference.
                mediaPlayer = MediaPlayer.create(this, R.raw.bubble);
                mediaPlayer.start();

                // Each player releases itself once its playback finishes.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            mp.release();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });

                // Updated only when a sound actually starts, so readings suppressed by the 2000 ms
                // gap do not extend it.
                lastSoundTime = now;
            }
        }
    }
}
