package midlets;

/** SampleFlashBacklight in MicroEmulator: "flash" (soft key), "stop" and "exit" (Menu). */
public class SampleFlashBacklightTest extends DurationSample {

    public SampleFlashBacklightTest() {
        super("SampleFlashBacklight", "flash", "flashBacklight");
    }
}
