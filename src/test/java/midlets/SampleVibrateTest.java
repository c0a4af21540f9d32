package midlets;

/** SampleVibrate in MicroEmulator: "start" (soft key), "stop" and "exit" (Menu). */
public class SampleVibrateTest extends DurationSample {

    public SampleVibrateTest() {
        super("SampleVibrate", "start", "vibrate");
    }
}
