package brirelio.bubble.level.surface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the phone's part for MainActivity, as the launcher starts it, and prints what
 * the screen shows after the samples given in -Dsamples ("x,y,z;x,y,z", 20 ms apart).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + context.getPackageName() + "/" + R.raw.bubble), new ShadowMediaPlayer.MediaInfo(100, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first layout's set-up waits 500 ms, then for the next layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.getWindow().getDecorView().requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        long time = 0;
        for (String sample : System.getProperty("samples", "0,0,9.81").split(";")) {
            String[] axes = sample.split(",");
            float[] values = new float[3];
            for (int i = 0; i < 3; i++) {
                values[i] = Float.parseFloat(axes[i].trim());
            }
            time += 20_000_000L;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(values).setTimestamp(time).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        String level = activity.roundBubbleContainer.getVisibility() == View.VISIBLE ? "round"
                : activity.bubbleLevelContainer.getVisibility() == View.VISIBLE ? "single-axis"
                : "three-way";
        System.out.println("x: " + activity.xValueText.getText() + "  y: "
                + activity.yValueText.getText() + "  level: " + level);
    }
}
