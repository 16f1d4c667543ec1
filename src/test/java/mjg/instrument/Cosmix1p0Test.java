/*
 * Runs the Cosmix1p0 program once through main and checks it from the outside with JUnit tests
 * that share static state and run in name order, so each test builds on what earlier ones left:
 * the connected detector, counter values and open windows. start swaps the program's static USB
 * object for a recording subclass and its audio clip for a counting one, then stops the Swing
 * timer so the tests drive the periodic work themselves through tick. Every step runs on the event
 * thread through edt; results are read back from text fields, recorded commands and the
 * Preferences store.
 */
package mjg.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives the program as <code>main</code> starts it, on the detector stand-in
 * (serials 1 and 5, rates 100, 80 and 20 Hz, ADC words 4660, 65535, 100 and
 * 1000: see pom.xml). The tests run in name order and share the one program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Cosmix1p0Test {

    /**
     * The running main window, found by polling Frame.getFrames in start; every test works on this
     * one instance.
     */
    static Cosmix1p0 app;
    /**
     * Captured before the timer is stopped, because later tests set ticks themselves and would
     * hide whether the timer ever fired.
     */
    static boolean timerRan;
    static AudioClip loadedClip;
    /**
     * Each buffer written to the detector in order, cloned so a later refill of the same array
     * cannot change what was recorded.
     */
    static List<int[]> sent = new ArrayList<>();
    /**
     * Counts play() calls on the replacement clip, so the tests can check whether a coincidence
     * rang.
     */
    static int dings;
    /**
     * Reassigned in start after removeNode, since a removed Preferences node throws
     * IllegalStateException on further use.
     */
    static Preferences node = Preferences.userNodeForPackage(Cosmix1p0.class);
    /**
     * Counter panels in container-tree order; the tests treat index 0 and 1 as the two channels
     * and 2 as the coincidence.
     */
    static Cosmix1p0.CounterPanel[] counters;
    /**
     * While true, mjgRead returns 1 without touching the detector, which j08b expects to close the
     * connection.
     */
    static boolean readFails;

    /** Records each command written to the detector; fails reads while <code>readFails</code>. */
    static class RecordingUsb extends JniCosmix {
        /**
         * Delegates to JniCosmix after recording, so the detector still receives every command.
         */
        public int mjgWrite(int[] buffer) {
            sent.add(buffer.clone());
            return super.mjgWrite(buffer);
        }

        public int mjgRead(int[] buffer) {
            return readFails ? 1 : super.mjgRead(buffer);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // Wipes all saved settings so each run starts from the same seeded values.
        node.removeNode();
        node = Preferences.userNodeForPackage(Cosmix1p0.class);
        // Serial 9 is saved but not attached, which j02 needs; the threshold and ADC scale are
        // stored under serial 1 so j04 and j10 can see them loaded on connect.
        node.node("Cosmix").putInt("Cosmix.deviceSerial", 9);
        node.node("Cosmix/1").putInt("threshold0", 70);
        node.node("Cosmix/1").put("adc_scale3", "0.01");
        Cosmix1p0.main(new String[0]);
        // Polls up to 100 times at 100 ms, about 10 s, until a showing Cosmix1p0 frame exists and
        // its timer has raised ticks above 0.
        for (int i = 0; i < 100 && (app == null || app.ticks == 0); i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof Cosmix1p0 && f.isShowing()) {
                    app = (Cosmix1p0) f;
                }
            }
        }
        timerRan = app.ticks > 0;
        // The tests deliver the ticks themselves.
        edt(() -> ((Timer) field("timer", app)).stop());
        // usb is static, hence set(null, ...); from here every detector command goes through
        // RecordingUsb.
        Field usb = Cosmix1p0.class.getDeclaredField("usb");
        usb.setAccessible(true);
        usb.set(null, new RecordingUsb());
        loadedClip = app.audioClip;
        app.audioClip = new AudioClip() {
            public void play() { dings++; }
            public void loop() { }
            public void stop() { }
        };
        // Collected once; the panels persist for the whole run, so the array stays valid across
        // tests.
        counters = all(app, Cosmix1p0.CounterPanel.class).toArray(new Cosmix1p0.CounterPanel[0]);
    }

    /**
     * Runnable cannot throw checked exceptions, so this lets test lambdas use reflection and
     * sleeps directly.
     */
    interface Task { void run() throws Exception; }

    static void edt(Task task) throws Exception {
        // invokeAndWait blocks until the task ends and wraps anything it throws in
        // InvocationTargetException, which is what j03 catches.
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
        });
    }

    static Object field(String name, Object owner) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Depth-first in getComponents order; a match is added before its own descendants, and
     * matching containers are still searched, so callers' get(0) and last-element choices rely on
     * this order.
     */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Matches the current text exactly, so a toggle must be looked up by its present label
     * ("Start" or "Stop"); returns null when nothing matches.
     */
    static AbstractButton button(Container c, String text) {
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    static Frame frame(String title) {
        for (Frame f : Frame.getFrames()) {
            if (title.equals(f.getTitle())) {
                return f;
            }
        }
        return null;
    }

    /** Delivers one timer tick after setting <code>ticks</code>. */
    static void tick(int ticksBefore) throws Exception {
        edt(() -> {
            app.ticks = ticksBefore;
            app.actionPerformed(new ActionEvent(app, ActionEvent.ACTION_PERFORMED, null));
        });
    }

    static void click(Component c) throws Exception {
        edt(() -> {
            // Sends a full press, release and click at (5,5) with button 1, as a real mouse would,
            // rather than calling doClick.
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED,
                    MouseEvent.MOUSE_CLICKED }) {
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, 5, 5, 1,
                        false, MouseEvent.BUTTON1));
            }
        });
    }

    static void enter(JTextField field, String text) throws Exception {
        edt(() -> {
            field.setText(text);
            // Fires the field's action listeners as pressing Enter would, so the program's own
            // handler parses the new text.
            field.postActionEvent();
        });
    }

    static int count(int panel) {
        return Integer.parseInt(counters[panel].countTF.getText());
    }

    static double rate(int panel) {
        // The rate field carries a "Hz" suffix, which is stripped before parsing.
        return Double.parseDouble(counters[panel].rateTF.getText().replace("Hz", "").trim());
    }

    /**
     * Searches newest first, so it returns the most recent command whose first element equals the
     * opcode, or null if none was sent.
     */
    static int[] lastSent(int opcode) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i)[0] == opcode) {
                return sent.get(i);
            }
        }
        return null;
    }

    /**
     * Relies on the mute button being the last AbstractButton in tree order; j01 checks it carries
     * an icon.
     */
    static AbstractButton mute() {
        List<AbstractButton> buttons = all(app, AbstractButton.class);
        return buttons.get(buttons.size() - 1);
    }

    static JComboBox<?> serialCombo() {
        return all(app, Cosmix1p0.DeviceControlPanel.class).get(0).deviceSerialCombo;
    }

    static void connect(String serial) throws Exception {
        // Types the serial and presses Enter in the combo's editor before clicking Connect, so
        // Connect uses the serial just entered.
        enter((JTextField) serialCombo().getEditor().getEditorComponent(), serial);
        edt(() -> button(app, "Connect").doClick());
    }

    @Test
    public void j01_startBuildsTheWindowsAndTheTimer() throws Exception {
        assertTrue(timerRan);
        assertEquals(100, ((Timer) field("timer", app)).getDelay());
        assertEquals("CosmiX", all(app, JLabel.class).get(0).getText());
        assertEquals(1, all(app, Cosmix1p0.AdcPanel.class).size());
        assertEquals(2, all(app, Cosmix1p0.ThresholdPanel.class).size());
        assertEquals(3, counters.length);
        for (String text : new String[] { "Connect", "Calibrate...", "Start", "Clear", "Log data..." }) {
            assertNotNull(text, button(app, text));
        }
        assertNotNull(mute().getIcon());
        assertNotNull(loadedClip);
        assertFalse(frame("Data logger").isVisible());
        assertFalse(frame("ADC calibration").isVisible());
    }

    @Test
    public void j02_savedSerialIsOfferedWhenNotFound() {
        JComboBox<?> combo = serialCombo();
        // The attached serials 1 and 5 come first, and the saved 9 is still shown as the selection
        // even though no such detector is found.
        assertEquals(3, combo.getItemCount());
        assertEquals("1", combo.getItemAt(0));
        assertEquals("5", combo.getItemAt(1));
        assertEquals("9", combo.getSelectedItem());
    }

    @Test
    public void j03_choosingASerialStoresIt() throws Exception {
        JTextField editor = (JTextField) serialCombo().getEditor().getEditorComponent();
        // "abc" is rejected, so the stored serial must remain 9.
        try {
            enter(editor, "abc");
        } catch (InvocationTargetException e) {
            // The program's own handler throws on text that is not a number.
        }
        assertEquals(9, all(app, Cosmix1p0.DeviceControlPanel.class).get(0).deviceSerial);
        edt(() -> serialCombo().setSelectedIndex(1));
        assertEquals(5, all(app, Cosmix1p0.DeviceControlPanel.class).get(0).deviceSerial);
        assertEquals(5, node.node("Cosmix").getInt("Cosmix.deviceSerial", 0));
    }

    @Test
    public void j04_connectLoadsTheDetectorsSettings() throws Exception {
        connect("1");
        assertEquals(java.awt.Color.green, serialCombo().getBackground());
        int[] enable = lastSent(129);
        assertEquals(0, enable[1]);
        assertEquals(0x3F, enable[4]);
        assertEquals(0x3F, lastSent(130)[4]);
        assertEquals(70, all(app, Cosmix1p0.ThresholdPanel.class).get(0).bar.getValue());
        // Somewhere in the history, not necessarily last, a 160 command with these two bytes was
        // sent when the saved threshold of 70 was loaded.
        assertTrue(sent.stream().anyMatch(b -> b[0] == 160 && b[4] == 0x84 && b[5] == 0x60));
        Cosmix1p0.AdcCalibrationPanel calibration = all(frame("ADC calibration"),
                Cosmix1p0.AdcCalibrationPanel.class).get(0);
        assertEquals("0.01", calibration.scaleTF[3].getText());
    }

    @Test
    public void j04b_serialNotAttachedLeavesTheFieldRed() throws Exception {
        // Serial 7 is not attached; reconnecting to 1 afterwards is needed because every later
        // test reads from the detector.
        connect("7");
        assertEquals(java.awt.Color.red, serialCombo().getBackground());
        connect("1");
        assertEquals(java.awt.Color.green, serialCombo().getBackground());
    }

    @Test
    public void j05_startedCountersClimbAndTheCoincidenceDings() throws Exception {
        JToggleButton startStop = (JToggleButton) button(app, "Start");
        click(startStop);
        assertEquals("Stop", startStop.getText());
        // Lets the detector count for 300 ms so the next tick reads nonzero totals; the count
        // field is zero-padded to ten digits.
        Thread.sleep(300);
        tick(0);
        assertTrue(counters[0].countTF.getText().matches("\\d{10}"));
        assertTrue(count(0) > 0);
        assertTrue(count(2) > 0);
        assertTrue(dings > 0);
    }

    @Test
    public void j06_ratesOverTheLastWindow() throws Exception {
        // Two rate updates about one second apart; the tolerances allow for timing jitter around
        // 100, 80 and 20 Hz.
        tick(99);
        Thread.sleep(1000);
        tick(99);
        assertEquals(100.0, rate(0), 10.0);
        assertEquals(80.0, rate(1), 8.0);
        assertEquals(20.0, rate(2), 3.0);
    }

    @Test
    public void j07_stopHoldsTheCounts() throws Exception {
        JToggleButton startStop = (JToggleButton) button(app, "Stop");
        click(startStop);
        assertEquals("Start", startStop.getText());
        assertEquals(0, lastSent(129)[1]);
        tick(0);
        int held = count(0);
        Thread.sleep(200);
        tick(0);
        // Stopped counters must not change between two reads 200 ms apart.
        assertEquals(held, count(0));
    }

    @Test
    public void j08_clearZeroesDetectorAndPanels() throws Exception {
        click(button(app, "Clear"));
        tick(0);
        for (int i = 0; i < 3; i++) {
            assertEquals("0000000000", counters[i].countTF.getText());
        }
    }

    @Test
    public void j08b_countRules() throws Exception {
        // The 16 bit detector counter (now 0) wrapped past 0xFFFF since the last reading of 0xFFF0.
        counters[0].lastCount = 0xFFF0;
        // Worked case: the read after Clear gives 0, and stepping from 0xFFF0 past 0xFFFF to 0 is
        // 0x10 counts, so the total must become 0xFFF0 + 0x10 = 0x10000.
        counters[0].accumulatedCount = 0xFFF0;
        tick(0);
        assertEquals(0x10000, count(0));
        // A failed read closes the detector; nothing is added then, nor after reconnecting.
        counters[0].lastCount = 0x10;
        readFails = true;
        tick(0);
        readFails = false;
        assertEquals(java.awt.Color.red, serialCombo().getBackground());
        // This tick runs while disconnected; after reconnecting, the total must still be 0x10000
        // even though lastCount was set to 0x10.
        tick(0);
        connect("1");
        tick(0);
        assertEquals(0x10000, count(0));
        // A window of no length gives no rate.
        Date now = new Date();
        edt(() -> {
            // Two updates with the same Date make a zero-length window, for which the rate must
            // read 0 rather than a division by zero.
            counters[1].updateRate(now);
            counters[1].updateRate(now);
        });
        assertEquals(0.0, rate(1), 0.0);
    }

    @Test
    public void j09_sliderSendsTheThreshold() throws Exception {
        Cosmix1p0.ThresholdPanel pmt1 = all(app, Cosmix1p0.ThresholdPanel.class).get(1);
        // 0x4D is 77, which must appear in the text field and be saved as threshold1 for serial 1.
        edt(() -> pmt1.bar.setValue(0x4D));
        assertEquals("77", pmt1.text.getText());
        assertEquals(77, node.node("Cosmix/1").getInt("threshold1", 0));
        int[] dac = lastSent(160);
        assertEquals(0x74, dac[4]);
        assertEquals(0xD0, dac[5]);
    }

    @Test
    public void j10_adcWordsAreShown() throws Exception {
        tick(0);
        Cosmix1p0.AdcPanel adc = all(app, Cosmix1p0.AdcPanel.class).get(0);
        // Word 0 has no stored calibration and shows raw; word 1, 65535, shows as -1, its signed
        // 16-bit reading; word 3 is 1000 × 0.01 = 10 from the scale seeded in start.
        assertEquals("4660.00", adc.adcTF[0].getText());
        assertEquals("-1.00000", adc.adcTF[1].getText());
        assertEquals("10.0000", adc.adcTF[3].getText());
    }

    @Test
    public void j11_calibrationIsStoredAndUsed() throws Exception {
        edt(() -> button(app, "Calibrate...").doClick());
        assertTrue(frame("ADC calibration").isVisible());
        Cosmix1p0.AdcCalibrationPanel calibration = all(frame("ADC calibration"),
                Cosmix1p0.AdcCalibrationPanel.class).get(0);
        // A scale that is not a number shows NaN, and the tick goes on to the rates.
        enter(calibration.scaleTF[0], "x");
        // tick(99) also covers the rate step, so an unparseable scale must not stop the tick.
        tick(99);
        assertEquals("NaN", all(app, Cosmix1p0.AdcPanel.class).get(0).adcTF[0].getText());
        enter(calibration.scaleTF[0], "0.5");
        enter(calibration.offsetTF[0], "10");
        assertEquals("0.5", node.node("Cosmix/1").get("adc_scale0", null));
        assertEquals("10", node.node("Cosmix/1").get("adc_offset0", null));
        tick(0);
        // Worked case: 4660 × 0.5 + 10 = 2340.
        assertEquals("2340.00", all(app, Cosmix1p0.AdcPanel.class).get(0).adcTF[0].getText());
    }

    @Test
    public void j12_muteSilencesTheCoincidence() throws Exception {
        AbstractButton mute = mute();
        Object unmuted = mute.getIcon();
        edt(() -> mute.doClick());
        assertNotSame(unmuted, mute.getIcon());
        // The counters were stopped in j07, so Start is clicked again to get new coincidences.
        click(button(app, "Start"));
        int before = dings;
        Thread.sleep(300);
        tick(0);
        assertTrue(count(2) > 0);
        assertEquals(before, dings);
        edt(() -> mute.doClick());
        assertEquals(unmuted, mute.getIcon());
        // Unmuting rings exactly once, even with no new tick.
        assertEquals(before + 1, dings);
    }

    @Test
    public void j13_loggerWritesRowsEveryInterval() throws Exception {
        edt(() -> button(app, "Log data...").doClick());
        assertTrue(frame("Data logger").isVisible());
        DataLoggerControl logger = all(frame("Data logger"), DataLoggerControl.class).get(0);
        // A file that cannot be created leaves logging off.
        edt(() -> logger.fileNameTF.setText("target/no-such-folder/log.csv"));
        edt(() -> logger.startButton.doClick());
        assertFalse(logger.isLogging());
        assertTrue(logger.startButton.isEnabled());
        // A tick at the logger boundary while not logging must not create rows.
        tick(9);
        File file = new File("target/test-log.csv").getAbsoluteFile();
        edt(() -> logger.fileNameTF.setText(file.getPath()));
        enter(logger.intervalTF, "0");
        // An interval of 0 is raised to 1.
        assertEquals("1", logger.intervalTF.getText());
        enter(logger.intervalTF, "1");
        assertEquals(1, node.node("CosmixDataLoggerControl").getInt("interval", 0));
        // Start, pause and resume with a boundary tick each: the paused tick writes nothing, so
        // the file holds the header plus two rows.
        edt(() -> logger.startButton.doClick());
        tick(9);
        edt(() -> logger.pauseButton.doClick());
        tick(9);
        edt(() -> logger.resumeButton.doClick());
        tick(9);
        int logged = counters[0].accumulatedCount;
        edt(() -> logger.stopButton.doClick());
        assertNull(logger.getStream());
        assertEquals(file.getPath(), node.node("CosmixDataLoggerControl").get("fileName", null));
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        assertEquals("DD/MM/YYYY HH:MM:SS , time , count0 , count1 , countc , adc0 , adc1 , adc2 , adc3",
                lines.get(0));
        // The ADC columns hold the raw words 4660, -1, 100 and 1000, not the 2340 calibrated value
        // from j11.
        String row = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d , \\d+ ,\\d+ , \\d+ , \\d+ , 4660 , -1 , 100 , 1000";
        assertTrue(lines.get(1), lines.get(1).matches(row));
        assertTrue(lines.get(2), lines.get(2).matches(row));
        // Splitting on " ," gives date, time and then count0 at index 2, since the row has no
        // space before count0.
        assertEquals(logged, Integer.parseInt(lines.get(2).split(" ,")[2].trim()));
    }

    @Test
    public void j14_chartsGetRateAndPressureEachMinute() throws Exception {
        DataLoggerControl logger = all(frame("Data logger"), DataLoggerControl.class).get(0);
        tick(599);
        // One minute boundary adds exactly one point to each chart.
        assertEquals(1, logger.rateChart.getSeries().getItemCount());
        assertEquals(counters[2].getRate(), logger.rateChart.getSeries().getValue(0).doubleValue(), 0.0);
        // The pressure point is 10.0, the same value j10 expects from ADC word 1000 scaled by
        // 0.01.
        assertEquals(10.0, logger.pressureChart.getSeries().getValue(0).doubleValue(), 1e-9);
    }
}
