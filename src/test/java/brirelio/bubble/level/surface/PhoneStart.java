/*
 * Runs under Robolectric as a one-off test that uses MainActivityTest's helpers as a simulated
 * phone. It launches MainActivity in whatever mode is stored, feeds it the samples, and prints the
 * readout and which level is showing.
 */
package brirelio.bubble.level.surface;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the phone's part for MainActivity, as the launcher starts it, and prints what
 * the screen shows after the samples given in -Dsamples ("x,y,z;x,y,z", 20 ms apart).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void run() {
        // The tests' phone: its sensors, sound and launch, in the stored mode.
        MainActivityTest phone = new MainActivityTest();
        // phone() must come first, so the sensors and the sound exist when launch() builds the
        // activity.
        phone.phone();
        phone.launch();

        // Without the property, one flat sample is sent; fewer than three numbers, or a
        // non-number, throws.
        for (String sample : System.getProperty("samples", "0,0,9.81").split(";")) {
            String[] axes = sample.split(",");
            phone.sample(Float.parseFloat(axes[0].trim()), Float.parseFloat(axes[1].trim()),
                    Float.parseFloat(axes[2].trim()));
            // Keeps the clock in step with sample()'s 20 ms timestamps.
            phone.idle(20);
        }

        MainActivity activity = phone.activity;
        // Three-way is inferred by elimination.
        String level = activity.roundBubbleContainer.getVisibility() == View.VISIBLE ? "round"
                : activity.bubbleLevelContainer.getVisibility() == View.VISIBLE ? "single-axis"
                : "three-way";
        System.out.println("x: " + activity.xValueText.getText() + "  y: "
                + activity.yValueText.getText() + "  level: " + level);
    }
}
