package mjg.instrument;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * MJG Cosmic detector tool.
 * <p>
 * This class is the overall controlling class for the Cosmic code. The device
 * is connected to the computer through USB and accessed through
 * <code>JniCosmix</code>.
 */
public class Cosmix1p0 extends javax.swing.JFrame implements ActionListener {

    /**
     * USB device access object.
     */
    private static JniCosmix usb;

    /**
     * Sound played when the coincidence counter changes.
     */
    URL audioURL;
    AudioClip audioClip;

    private Timer timer;
    /**
     * Number of timer ticks since start; the rate, log and chart intervals are all multiples of
     * it.
     */
    int ticks;
    /**
     * GUI timer interval in ms.
     */
    int sleepyTime = 100;

    /**
     * Flag to indicate whether a device is open.
     */
    private static boolean isUsbOpen = false;
    /**
     * Flag to indicate whether <code>Cosmix</code> is muted.
     */
    private static boolean isMuted = false;

    /**
     * Root <code>Preferences</code>
     */
    Preferences rootPrefs;
    /**
     * <code>Preferences</code> node for the selected device
     */
    Preferences prefs;

    static final int OpCtrVal = 0;
    static final int OpCtrEnable = 1;
    static final int OpCtrClear = 2;
    static final int OpCtrTime = 3;
    static final int OpMCUStatus = 16;
    static final int OpMDAC = 32;
    static final int OpMaskReq = 8;
    static final int OpMaskVeto = 9;
    static final int OpWriteExec = 128;

    short[] adc;

    /**
     * Device control panel. <code>DeviceControlPanel</code> provides an
     * interface to locate available <code>Cosmic</code> detectors.
     * <p>
     * <code>deviceSerialCombo</code> automatically lists available device
     * serial numbers and the user can over-ride this by typing a number into
     * this text field.
     * <p>
     * There is a <code>connectButton</code> which opens and closes the
     * device and sets various detector defaults/initial values such as lower
     * trigger threshold values.
     * <p>
     * <code>connectButton</code> sets the colour of
     * <code>deviceSerialCombo</code> to <code>green</code> on a successful
     * open event.
     */
    public class DeviceControlPanel extends JPanel implements ActionListener {

        /**
         * Create a <code>DeviceControlPanel</code>.
         * <p>
         * The serial number is set by default to the most recent value used by
         * the user or 1 by default.
         */
        public DeviceControlPanel() {
            int[] serialArray;

            deviceSerial = rootPrefs.getInt("Cosmix.deviceSerial", 1);
            // ThresholdPanels are created before this panel in initComponents, so they read their
            // thresholds from the node set in the frame constructor. The node for the saved serial
            // applies to values read after this point.
            prefs = Preferences.userNodeForPackage(Cosmix1p0.class).node(
                    "Cosmix/" + Integer.toString(deviceSerial));

            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.CENTER;

            connectButton = new JButton("Connect");
            connectButton.setActionCommand("connect");
            connectButton.addActionListener(this);

            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            add(connectButton, c);

            // Find present devices
            boolean addedDevice;
            int items;

            deviceSerialCombo = new JComboBox();
            deviceSerialCombo.setEditable(true);
            serialArray = new int[6];

            items = usb.enumerateUSB("MJG Cosmic", serialArray);
            System.out.println("Found " + items + " devices");

            deviceSerialCombo.setMaximumRowCount(6);
            addedDevice = false;
            int i;
            // This assumes enumerateUSB never reports more devices than the six slots in
            // serialArray.
            for (i = 0; i < items; i++) {
                deviceSerialCombo.addItem(Integer.toString(serialArray[i]));
                if (serialArray[i] == deviceSerial) {
                    deviceSerialCombo.setSelectedIndex(i);
                    addedDevice = true;
                }
            }
            // After the loop i equals items, which is the index the appended entry receives. This
            // way a saved serial that the scan did not find is still offered and selected.
            if (addedDevice == false) {
                deviceSerialCombo.addItem(Integer.toString(deviceSerial));
                deviceSerialCombo.setSelectedIndex(i);
            }

            deviceSerialCombo.setBackground(Color.red);
            deviceSerialCombo.setActionCommand("serial");
            // The listener is attached only after the list is filled, so the selections made above
            // do not write a serial back to rootPrefs.
            deviceSerialCombo.addActionListener(this);
            deviceSerialCombo.setToolTipText("Device connect serial number");
            c.fill = GridBagConstraints.VERTICAL;
            c.anchor = GridBagConstraints.CENTER;
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(deviceSerialCombo, c);
        }

        /**
         * Respond to <code>action</code> events for this panel. The user can
         * either change the device connect <code>serial number</code> in
         * <code>deviceSerialCombo</code> and reconnect or connect the device as
         * required.
         */
        public void actionPerformed(ActionEvent e) {
            int rc;

            String result = e.getActionCommand();
            if (result.equals("connect")) {
                if (!isUsbOpen) {
                    rc = usb
                            .mjgOpenUSB("MJG Cosmic", deviceSerial);
                    System.out.println("mjgOpenUSB() rc = " + rc
                            + " Serial # = " + deviceSerial);
                    if (rc == 0) {
                        isUsbOpen = true;
                        // All counters selected by mask 0x3F are enabled and then cleared as soon
                        // as the first open succeeds.
                        sendCtrControl(OpCtrEnable, 0, 0x3F);

                        sendCtrControl(OpCtrClear, 0, 0x3F);
                        // The detector counters restart from 0, so the accumulated counts carry on
                        // from there and a reading below the last one is not taken as a wrap.
                        for (int i = 0; i < 3; i++) {
                            counterPanel[i].lastCount = 0;
                        }
                    }
                } else {
                    // When a device is already open, Connect reconnects rather than disconnects:
                    // the device is closed and reopened with the current serial. Unlike the first
                    // open, this path does not enable or clear the counters.
                    isUsbOpen = false;
                    rc = usb.mjgCloseUSB();
                    System.out.println("mjgCloseUsb() rc = " + rc);
                    rc = usb
                            .mjgOpenUSB("MJG Cosmic", deviceSerial);
                    System.out.println("mjgOpenUSB() rc = " + rc
                            + " Serial # = " + deviceSerial);
                    if (rc == 0) {
                        isUsbOpen = true;
                    } else {
                        isUsbOpen = false;
                    }
                }

                // If connected, load the settings stored for this device
                if (isUsbOpen) {
                    prefs = Preferences.userNodeForPackage(Cosmix1p0.class)
                            .node("Cosmix/" + Integer.toString(deviceSerial));

                    deviceControlPanel.deviceSerialCombo.setBackground(Color.green);

                    // Now, retrieve and set the defaults for the detector trigger
                    // threshold values for the two PMTs...
                    int thold;
                    thold = prefs.getInt("threshold0", 50);
                    // bar.setValue fires stateChanged when the value differs, and that handler
                    // already sends the threshold. The explicit sendTHold also covers an unchanged
                    // value, so a threshold can be sent twice.
                    thresholdPanel[0].setValue(thold);
                    thresholdPanel[0].sendTHold();

                    thold = prefs.getInt("threshold1", 50);
                    thresholdPanel[1].setValue(thold);
                    thresholdPanel[1].sendTHold();

                    // ...and ADC scale factor and offset values too.
                    adcCalibrationPanel.initialiseFromPreferences();
                } else {
                    deviceControlPanel.deviceSerialCombo.setBackground(Color.red);
                }

            } else if (result.equals("serial")) {
                // Typed text must parse as an int. Otherwise Integer.valueOf throws
                // NumberFormatException and deviceSerial keeps its old value. A new serial is used
                // only at the next Connect.
                deviceSerial = Integer.valueOf((String) deviceSerialCombo
                        .getSelectedItem());
                rootPrefs.putInt("Cosmix.deviceSerial", deviceSerial);
                System.out.println("deviceSerial = " + deviceSerial);
            }
        }

        /**
         * Serial number for the connected detector.
         */
        int deviceSerial;

        /**
         * Open/Close the connected detector.
         */
        JButton connectButton;

        /**
         * Select the connected detector serial number.
         */
        JComboBox deviceSerialCombo;
    }

    /**
     * Class to store and display counter data for one of the three counters.
     * <p>
     * For <code>Cosmic</code> there are two counter channels and a third HW
     * generated coincidence channel which is incremented when both channels
     * detect a cosmic ray event (in the coincidence time window)
     * <p>
     * This class stores count data and a derived rate. The accumulated count
     * is maintained as a 32 bit count.
     */
    public class CounterPanel extends JPanel implements ActionListener {

        int id;
        int count = 0;
        int lastCount = 0;
        /**
         * Totalled across device counter wraps. This value, not count, is displayed, logged and
         * used for the rate.
         */
        int accumulatedCount = 0;
        double rate = 0.0;
        int lastRateCount = 0;
        long lastRateTime = 0;

        JTextField countTF, rateTF;

        boolean playSoundOnChange;

        /**
         * Create a <code>CounterPanel</code> object for display and
         * manipulation of detector counter data.
         * 
         * @param id The numeric id for this counter panel: 0,1 or 2 for PMT0,
         *            PMT1 or coincident counter panel
         * @param title The counter panel title for display
         * @param fontSize The font size for the counter displays
         * @param fontColour <code>Color</code> for the font display
         * @param playSoundOnChange Whether the panel should emit an auditory
         *            event whenever the counter <code>count</code> value changes.
         */
        public CounterPanel(final int id, final String title,
                final int fontSize, final Color fontColour,
                final boolean playSoundOnChange) {
            this.id = id;
            this.playSoundOnChange = playSoundOnChange;

            setLayout(new GridLayout(2, 1));
            setBorder(BorderFactory.createTitledBorder(title));

            countTF = new JTextField();
            countTF.setColumns(10);
            countTF.setBackground(Color.darkGray);
            countTF.setFont(new Font("Monospaced", Font.BOLD, fontSize));
            countTF.setForeground(fontColour);
            countTF.setHorizontalAlignment(JTextField.RIGHT);
            add(countTF);

            rateTF = new JTextField();
            rateTF.setColumns(10);
            rateTF.setBackground(Color.darkGray);
            rateTF.setFont(new Font("Monospaced", Font.BOLD, fontSize));
            rateTF.setForeground(fontColour);
            rateTF.setHorizontalAlignment(JTextField.RIGHT);
            add(rateTF);
        }

        /**
         * Dummy <code>actionPerformed</code> method.
         */
        public void actionPerformed(ActionEvent e) {
        }

        /**
         * Update the <code>CounterPanel</code> data by sending a command to the
         * detector to return the current counter value. On a USB error the
         * device is closed and marked as disconnected.
         */
        public void updateCount() {
            int[] ulIn = new int[68];
            int[] ulOut = new int[68];

            ulIn[0] = OpCtrVal;
            ulIn[1] = id;
            ulIn[2] = 0x04;
            ulIn[3] = 0x00;
            ulIn[4] = 0x02;

            try {
                sendUSB(ulIn);
                getUSB(ulOut);
            } catch (IOException ioe) {
                usb.mjgCloseUSB();
                isUsbOpen = false;
                deviceControlPanel.deviceSerialCombo.setBackground(Color.red);
            }

            // The counter value arrives high byte first in ulOut[4] and low byte in ulOut[5]. For
            // example, 0x01 and 0x2C give 300. While no device is open no reply was read, so the
            // last value is kept and nothing is added.
            count = isUsbOpen ? 256 * ulOut[4] + ulOut[5] : lastCount;
            // The 16 bit detector counter is narrower than the 32 bit accumulated
            // count, so treat a count below the last one as a rollover.
            if (count < lastCount) {
                // Worked example: with lastCount 0xFFF0 and count 0x0010 this adds 0x10000 + 0x10
                // - 0xFFF0 = 0x20, so 32 counts across the wrap.
                accumulatedCount += (0x10000 + count - lastCount);
            } else {
                accumulatedCount += (count - lastCount);
            }
            // audioClip is null if initComponents caught an exception before assigning it. Only
            // the coincidence panel is built with playSoundOnChange true.
            if (playSoundOnChange && (isMuted == false)) {
                if (count != lastCount)
                    audioClip.play();
            }
            lastCount = count;

            // The count is zero-padded to ten digits, so 42 shows as 0000000042.
            countTF.setText(String.format("%1$010d", accumulatedCount));
        }

        /**
         * Update the <code>CounterPanel</code> <code>rate</code>. This is
         * just the number of counts in the most recent measuring period divided
         * by the time for the period in seconds.
         * 
         * @param date Instant date/time of request
         */
        public void updateRate(final Date date) {
            // lastRateTime starts at 0, so the first window spans the whole epoch time and shows a
            // rate near zero.
            long now = date.getTime();

            // Two updates in the same millisecond would divide by zero, so the rate is reported as
            // 0 instead.
            if ((now - lastRateTime) == 0) {
                rate = 0.0;
            } else {
                // Multiplying by 1000.0 first makes the division floating point and converts ms to
                // s. For example, 25 counts over 10000 ms give 2.5 Hz.
                rate = 1000.0
                        * (accumulatedCount - lastRateCount) / (now - lastRateTime);
            }

            // %7.2g keeps two significant digits and switches to scientific notation from 100 Hz
            // up, so 123.0 shows as 1.2e+02.
            rateTF.setText(String.format("%1$7.2g Hz", rate));

            lastRateCount = accumulatedCount;
            lastRateTime = now;
        }

        /**
         * Provide read access to the most recent count value
         * 
         * @return Latest count value
         */
        public int getCount() {
            return count;
        }

        /**
         * Provide read access to the most recent <code>CounterPanel</code>
         * <code>rate</code>
         * 
         * @return Latest rate value
         */
        public double getRate() {
            return rate;
        }

        /**
         * Clear the <code>CounterPanel</code> count data.
         */
        public void clear() {
            // lastCount is reset together with count, so the first reading after a clear is not
            // taken as a wrap.
            count = lastCount = accumulatedCount = 0;
        }

        /**
         * Write <code>CounterPanel</code> data for the time represented by
         * the header timestamp in <code>writer</code>
         * 
         * @param writer
         */
        public void writeData(FileWriter writer) {
            try {
                writer.write(String.format("%1$d , ", accumulatedCount));
            } catch (IOException ioe) {
                System.out.println("Logging exception");
            }
        }
    }

    /**
     * Container for a detector PMT trigger threshold value.
     * <p>
     * This value must be written to the detector in response to a user mouse
     * drag event. In addition, the threshold values are retrieved when the
     * device is successfully opened and are saved whenever they change.
     */
    public class ThresholdPanel extends JPanel implements ChangeListener {

        JSlider bar;
        JTextField text;

        int index;
        int threshold;

        /**
         * Create a <code>ThresholdPanel</code> object for display and
         * manipulation of detector threshold level trip points.
         * 
         * @param index The numeric id for this threshold panel: 0 or 1 for PMT0
         *            or PMT1
         */
        public ThresholdPanel(final int index) {
            this.index = index;

            setLayout(new GridBagLayout());

            setBorder(BorderFactory.createTitledBorder(String.format(
                    "Threshold %1$d", index)));

            GridBagConstraints c = new GridBagConstraints();

            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.CENTER;
            c.insets = new Insets(1, 1, 1, 1);
            c.weightx = 1.0;

            threshold = prefs.getInt(String.format("threshold%1$d", index), 50);

            bar = new JSlider();
            bar.setMaximum(255);
            bar.setValue(threshold);
            bar.setMajorTickSpacing(32);
            bar.createStandardLabels(32);
            bar.setPaintLabels(true);
            bar.setPaintTicks(true);
            bar.addChangeListener(this);
            add(bar, c);

            text = new JTextField();
            text.setEditable(false);
            text.setFont(new Font("Monospaced", Font.BOLD, 28));
            text.setHorizontalAlignment(JTextField.CENTER);
            text.setText(String.format("%1$d", threshold));
            c.gridwidth = GridBagConstraints.REMAINDER;
            add(text, c);
            c.gridwidth = 1;
        }

        /**
         * Set a threshold level value, store it in the preferences and update
         * the display.
         * 
         * @param threshold The new threshold level value
         */
        public void setValue(final int threshold) {
            this.threshold = threshold;
            prefs.putInt(String.format("threshold%1$d", index), this.threshold);
            bar.setValue(this.threshold);
            text.setText(String.format("%1$d", this.threshold));
        }

        /**
         * Send the new threshold trip point level to the detector via low-level
         * USB calls.
         */
        public void sendTHold() {
            // The threshold is written to the MCU DAC as an OpWriteExec
            // instruction: the DAC id (8 - index) goes in the high nibble of
            // the first byte, followed by the threshold bits.
            int mdac, dac;

            // The threshold must stay in 0..255, the slider's range, so that threshold >> 4 fits
            // in the low nibble. A larger value would spill into the DAC id bits.
            mdac = 8 - index;
            mdac <<= 4;
            // Worked example for threshold 50 (0x32) on PMT0: DAC id 8 shifts to 0x80, so dac =
            // 0x03 | 0x80 = 0x83 and mdac becomes 0x20. PMT1 uses id 7, which gives 0x73 and 0x20.
            dac = (threshold >> 4) | mdac;
            mdac = (threshold & 0x0F) << 4;

            int[] ulIn = new int[68];
            int[] ulOut = new int[68];

            // OpWriteExec | OpMDAC is 128 | 32 = 160 (0xA0).
            ulIn[0] = OpWriteExec | OpMDAC;
            ulIn[1] = 0x00;
            ulIn[2] = 0x02;
            ulIn[3] = 0x00;
            ulIn[4] = dac;
            ulIn[5] = mdac;
            ulIn[6] = 0x81;
            ulIn[7] = 0x82;
            ulIn[8] = 0xFE;
            ulIn[9] = 0xFF;

            try {
                sendUSB(ulIn);
                // This follow-up has the same bytes as the OpCtrVal request in updateCount for
                // counter 0. Its reply is read into ulOut and not used.
                ulIn[0] = OpCtrVal;
                ulIn[1] = 0x00;
                ulIn[2] = 0x04;
                ulIn[3] = 0x00;
                ulIn[4] = 0x02;

                sendUSB(ulIn);

                getUSB(ulOut);
            } catch (IOException ioe) {
                usb.mjgCloseUSB();
                isUsbOpen = false;
                deviceControlPanel.deviceSerialCombo.setBackground(Color.red);
            }
        }

        /**
         * Respond to a <code>change</code> event occurring when the user drags
         * the threshold slide bar.
         */
        public void stateChanged(ChangeEvent e) {
            // Every step of a drag is stored and sent, not only the final value, since
            // getValueIsAdjusting is not checked.
            threshold = bar.getValue();
            prefs.putInt(String.format("threshold%1$d", index), threshold);
            text.setText(Integer.toString(threshold));
            sendTHold();
        }
    }

    public class AdcPanel extends JPanel implements ActionListener {

        JTextField[] adcTF = new JTextField[4];

        public AdcPanel() {
            setLayout(new GridLayout(1, 5));

            setBorder(BorderFactory.createTitledBorder("ADC[0..3]"));

            for (int i = 0; i < 4; i++) {
                adcTF[i] = new JTextField();
                adcTF[i].setEditable(false);
                adcTF[i].setColumns(4);
                adcTF[i].setFont(new Font("Monospaced", Font.BOLD, 16));
                adcTF[i].setHorizontalAlignment(JTextField.RIGHT);
                add(adcTF[i]);
            }

            // Finally a calibration button which pops up a panel of its own.
            JButton button = new JButton("Calibrate...");
            button.addActionListener(this);
            button.setActionCommand("calibrate");
            add(button);
        }

        public void actionPerformed(ActionEvent e) {

            String result = e.getActionCommand();
            if (result != null) {
                if (result.equals("calibrate")) {
                    adcCalibrationFrame.setVisible(true);
                }
            }
        }

        /**
         * channel must be 0..3, matching the four fields.
         */
        public void setValue(int channel, short value) {
            adcTF[channel].setText(String.format("%1$g", adcCalibrationPanel
                    .calibrate(channel, value)));
        }
    }

    /**
     * ADC scaling and offset panel.
     * <p>
     * The ADC data value does not represent a physical object and as such it is
     * important to be able to provide calibration mechanisms for this purpose.
     * The user enters a multiplicative ADC scale factor and an addiitve offset
     * in this panel.
     */
    public class AdcCalibrationPanel extends JPanel implements ActionListener {

        JTextField[] scaleTF = new JTextField[4];
        JTextField[] offsetTF = new JTextField[4];

        /**
         * Create the calibration panel.
         */
        public AdcCalibrationPanel() {
            setLayout(new GridLayout(2, 5));

            setBorder(BorderFactory.createTitledBorder("ADC[0..3]"));

            add(new JLabel("Scale factor"));
            for (int i = 0; i < 4; i++) {
                scaleTF[i] = new JTextField("1.0");
                scaleTF[i].setEditable(true);
                scaleTF[i].setColumns(6);
                scaleTF[i].setFont(new Font("Monospaced", Font.BOLD, 16));
                scaleTF[i].setHorizontalAlignment(JTextField.RIGHT);
                scaleTF[i].addActionListener(this);
                scaleTF[i].setActionCommand("scale");
                add(scaleTF[i]);
            }

            add(new JLabel("Offset"));
            for (int i = 0; i < 4; i++) {
                offsetTF[i] = new JTextField("0.0");
                offsetTF[i].setEditable(true);
                offsetTF[i].setColumns(6);
                offsetTF[i].setFont(new Font("Monospaced", Font.BOLD, 16));
                offsetTF[i].setHorizontalAlignment(JTextField.RIGHT);
                offsetTF[i].addActionListener(this);
                offsetTF[i].setActionCommand("offset");
                add(offsetTF[i]);
            }
        }

        /**
         * Respond to <code>action</code> events for this panel.
         * <p>
         * The user can change the scale and offset factors and these are saved
         * via <code>Preferences</code> for the selected detector.
         */
        public void actionPerformed(ActionEvent e) {
            String result = e.getActionCommand();
            if (result != null) {
                if (result.equals("scale")) {
                    // A JTextField fires its action on Enter, so a value is saved only when Enter
                    // is pressed in that field. It goes to the node of the currently selected
                    // device.
                    String s = ((JTextField) e.getSource()).getText();
                    if (e.getSource().equals(scaleTF[0])) {
                        prefs.put("adc_scale0", s);
                    } else if (e.getSource().equals(scaleTF[1])) {
                        prefs.put("adc_scale1", s);
                    } else if (e.getSource().equals(scaleTF[2])) {
                        prefs.put("adc_scale2", s);
                    } else if (e.getSource().equals(scaleTF[3])) {
                        prefs.put("adc_scale3", s);
                    }
                } else if (result.equals("offset")) {
                    String s = ((JTextField) e.getSource()).getText();
                    if (e.getSource().equals(offsetTF[0])) {
                        prefs.put("adc_offset0", s);
                    } else if (e.getSource().equals(offsetTF[1])) {
                        prefs.put("adc_offset1", s);
                    } else if (e.getSource().equals(offsetTF[2])) {
                        prefs.put("adc_offset2", s);
                    } else if (e.getSource().equals(offsetTF[3])) {
                        prefs.put("adc_offset3", s);
                    }
                }
            }
        }

        /**
         * Initialise the scale and offset values from previously stored values
         * for this detector. This method is called from
         * <code>connectButton</code> after the device has successfully been
         * opened.
         */
        public void initialiseFromPreferences() {
            for (int i = 0; i < 4; i++) {
                // Missing keys fall back to 1.0 and 0.0, which is the identity calibration.
                scaleTF[i].setText(prefs.get(String.format("adc_scale%1$d", i), "1.0"));
                offsetTF[i].setText(prefs.get(String.format("adc_offset%1$d", i), "0.0"));
            }
        }

        /**
         * Call this method to calibrate an ADC value.
         * <p>
         * The ADC value stored in a <code>short</code> is cast to a
         * <code>double</code>
         * 
         * @param channel ADC channel
         * @param value Raw ADC reading.
         * @return Scale-corrected and offset corrcted ADC value.
         */
        public double calibrate(final int channel, final short value) {
            // Both fields are parsed on every call, so text that is not a number gives NaN rather
            // than stopping the timer tick. The defaults 1.0 and 0.0 leave a reading unchanged;
            // for example, scale 0.5 and offset 10 turn 200 into 110.
            try {
                return value * Double.parseDouble(scaleTF[channel].getText())
                        + Double.parseDouble(offsetTF[channel].getText());
            } catch (NumberFormatException nfe) {
                return Double.NaN;
            }
        }
    }

    private DeviceControlPanel deviceControlPanel;

    private DataLoggerControl dataLoggerControl;

    /**
     * Frame (window) for <code>Data Logger</code>
     */
    private JFrame logDataFrame;

    private JButton ClearButton;
    private CounterPanel[] counterPanel;
    private JLabel MainLabel;
    private JButton LogData;
    private JButton mute;
    private JToggleButton StartStopButton;

    private ThresholdPanel[] thresholdPanel;

    private AdcCalibrationPanel adcCalibrationPanel;
    private JFrame adcCalibrationFrame;

    private AdcPanel adcPanel;
    private ImageIcon mutedIcon;
    private ImageIcon unmutedIcon;

    /**
     * Class constructor.
     * <p>
     * When the GUI has been set up this class starts a scan timer generating 
     * timer event <code>action</code> events.
     */
    public Cosmix1p0() {

        // rootPrefs holds the last used serial under Cosmix.deviceSerial. prefs starts at the node
        // for serial 0 until DeviceControlPanel selects the saved one.
        rootPrefs = Preferences.userNodeForPackage(Cosmix1p0.class).node("Cosmix");
        prefs = Preferences.userNodeForPackage(Cosmix1p0.class).node(
                "Cosmix/" + Integer.toString(0));

        // Layout the GUI itself
        getContentPane().setLayout(new BorderLayout());

        setJMenuBar(new JMenuBar());
        adc = new short[4];

        initComponents();

        // The timer is started only after initComponents, because each tick dereferences
        // counterPanel, adcPanel, adcCalibrationPanel and dataLoggerControl. Timer events run on
        // the event dispatch thread, so all USB traffic shares that thread with the GUI.
        timer = new Timer(sleepyTime, this);
        timer.setInitialDelay(0);
        // With coalescing off, queued ticks are each delivered when handling falls behind. Each
        // one is counted in ticks, so the tick multiples below keep their meaning in time.
        timer.setCoalesce(false);
        timer.start();

    }

    /**
     * Update the <code>adc</code> values and detector status
     */
    public void updateStatus() {
        int[] ulIn = new int[68];
        int[] ulOut = new int[68];

        ulIn[0] = OpMCUStatus;
        ulIn[1] = 0x00;
        ulIn[2] = 0x04;
        ulIn[3] = 0x00;
        ulIn[4] = 0x0C;

        try {
            sendUSB(ulIn);
            getUSB(ulOut);
        } catch (IOException ioe) {
            usb.mjgCloseUSB();
            isUsbOpen = false;
            deviceControlPanel.deviceSerialCombo.setBackground(Color.red);
        }

        // ADC words arrive low byte first, the reverse of the counter value. For example, ulOut[8]
        // = 0x34 and ulOut[9] = 0x12 give 0x1234 = 4660. The cast to short makes readings of
        // 0x8000 and above negative, so 0xFFFF becomes -1.
        adc[0] = (short) (((ulOut[9] & 0xFF) << 8) | (ulOut[8] & 0xFF));
        adc[1] = (short) (((ulOut[11] & 0xFF) << 8) | (ulOut[10] & 0xFF));
        adc[2] = (short) (((ulOut[13] & 0xFF) << 8) | (ulOut[12] & 0xFF));
        adc[3] = (short) (((ulOut[15] & 0xFF) << 8) | (ulOut[14] & 0xFF));
    }

    /**
     * Respond to regular timer interval <code>action</code> events occurring
     * at <code>sleepyTime</code> ms. intervals.
     * <p>
     * Call <code>updateCount</code> and <code>updateRate</code> for each
     * <code>CounterPanel</code> and update the ADC data display.
     * <p>
     * Check the <code>DataLoggerControl</code> instance for whether data
     * logging is active. If it is, write out time stamps, counter values and
     * ADC values to the log file every <code>loggingInterval</code> seconds.
     * The logger charts are also updated each minute (not synchronised with
     * when data is written out to file).
     * 
     * @param e The <code>actionPerformed</code> event.
     */
    public void actionPerformed(ActionEvent e) {
        // Swing Timer events carry a null action command, which separates ticks from any other
        // action event routed to this listener.
        if (e.getActionCommand() == null) {
            ticks++;
            Date date = new Date();

            for (int i = 0; i < 3; i++) {
                counterPanel[i].updateCount();
            }
            updateStatus();
            for (int i = 0; i < 4; i++) {
                adcPanel.setValue(i, adc[i]);
            }

            // every 100 ticks update the count rate values
            if ((ticks % 100) == 0) {
                // At 100 ms per tick, 100 ticks are 10 s, so each rate covers about a 10 s window.
                for (int i = 0; i < 3; i++) {
                    counterPanel[i].updateRate(date);
                }
            }

            // At the default 100 ms this is 10 ticks per second times the logging interval in
            // seconds; for example, 30 s gives 300 ticks. sleepyTime must stay at most 1000 and
            // getLoggingInterval() must return at least 1. Otherwise the modulo below divides by
            // zero and throws ArithmeticException.
            int writeInterval = (1000 / sleepyTime)
                    * dataLoggerControl.getLoggingInterval();

            if ((ticks % writeInterval) == 0 && dataLoggerControl.isLogging()) {
                dataLoggerControl.writeTimestamp(date);
                for (int i = 0; i < 3; i++) {
                    counterPanel[i].writeData(dataLoggerControl.getStream());
                }
                // write out the ADC data too.
                try {
                    // These are the raw readings from adc, not calibrated values.
                    dataLoggerControl.getStream().write(
                            String.format("%1$d , %2$d , %3$d , %4$d",
                                    adc[0], adc[1], adc[2], adc[3]));
                } catch (IOException ioe) {
                    System.out.println("Error logging pressure");
                }

                // and flush the buffer so we update disk files regularly
                dataLoggerControl.flush();
            }

            // Update the data logger charts every minute.
            writeInterval = (1000 / sleepyTime) * 60;
            // 10 * 60 = 600 ticks, which is one minute at the default 100 ms interval.
            if ((ticks % writeInterval) == 0) {
                // Only send pressure data
                double pressure = adcCalibrationPanel.calibrate(3, adc[3]);
                dataLoggerControl.updateCharts(date, counterPanel[2].getRate(),
                        pressure);
            }
        }
    }

    /**
     * Initialise various GUI objects and set layout location of GUI
     * sub-components.
     */
    private void initComponents() {

        // Create the muted and unmuted icons
        try {
            URL imgUrl;

            // getResource resolves these names relative to this class's package. An exception
            // anywhere in this block leaves the fields after it unassigned.
            imgUrl = Cosmix1p0.class.getResource("muted24.gif");
            mutedIcon = new ImageIcon(imgUrl);

            imgUrl = Cosmix1p0.class.getResource("unmuted24.gif");
            unmutedIcon = new ImageIcon(imgUrl);

            audioURL = Cosmix1p0.class.getResource("ding.wav");
            audioClip = Applet.newAudioClip(audioURL);

        } catch (Exception e) {
            System.out.println("AudioClip exception");
        }

        MainLabel = new JLabel();
        StartStopButton = new JToggleButton();
        LogData = new JButton();
        ClearButton = new JButton();

        thresholdPanel = new ThresholdPanel[2];
        thresholdPanel[0] = new ThresholdPanel(0);
        thresholdPanel[1] = new ThresholdPanel(1);

        counterPanel = new CounterPanel[3];
        counterPanel[0] = new CounterPanel(0, "Counter 0", 32, Color.yellow,
                false);
        counterPanel[1] = new CounterPanel(1, "Counter 1", 32, Color.yellow,
                false);
        counterPanel[2] = new CounterPanel(2, "Coincidence", 64, Color.green,
                true);

        logDataFrame = new JFrame("Data logger");
        dataLoggerControl = new DataLoggerControl();
        logDataFrame.getContentPane().add(dataLoggerControl);
        logDataFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        logDataFrame.pack();

        Container pane = getContentPane();
        JPanel panel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);
        GridBagConstraints c = new GridBagConstraints();

        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;

        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 1.0;
        c.weighty = 1.0;

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        MainLabel.setFont(new Font("Comic Sans MS", Font.BOLD, 36));
        MainLabel.setHorizontalAlignment(SwingConstants.CENTER);
        MainLabel.setText("CosmiX");
        layout.setConstraints(MainLabel, c);
        panel.add(MainLabel);

        deviceControlPanel = new DeviceControlPanel();

        // Add the deviceControlPanel to the rest of the title row.
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(deviceControlPanel, c);
        panel.add(deviceControlPanel);

        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;

        // Instantiate the ADC display panel and position below the deviceControlPanel
        adcPanel = new AdcPanel();

        // Instantiate ADC channel calibration panel and pop-up frame
        adcCalibrationPanel = new AdcCalibrationPanel();
        adcCalibrationFrame = new JFrame("ADC calibration");
        adcCalibrationFrame.getContentPane().add(adcCalibrationPanel);
        adcCalibrationFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        adcCalibrationFrame.pack();

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(adcPanel, c);
        panel.add(adcPanel);

        // Now define the threshold level panels. These are titled JPanels which
        // expand to fill their grid cells if the window is resized.
        // Positioned immediately above the counter panels.
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        layout.setConstraints(thresholdPanel[0], c);
        panel.add(thresholdPanel[0]);

        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;

        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        layout.setConstraints(thresholdPanel[1], c);
        panel.add(thresholdPanel[1]);

        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;

        // Now define the counter panels, the two PMT counters side by side.
        layout.setConstraints(counterPanel[0], c);
        panel.add(counterPanel[0]);

        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(counterPanel[1], c);
        panel.add(counterPanel[1]);

        // The coincidence counter on a row of its own
        c.gridwidth = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(counterPanel[2], c);
        panel.add(counterPanel[2]);

        // Next row - the button panels
        c.gridwidth = 1;
        // makeButtonPanel runs after the icons are loaded at the top of initComponents, because
        // the mute button is created with unmutedIcon.
        JPanel buttonPanel = makeButtonPanel();
        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(buttonPanel, c);
        panel.add(buttonPanel);

        c.gridwidth = 1;
        pane.add(panel, BorderLayout.NORTH);
    }

    /**
     * Create the button panel. This includes <code>Start/Stop</code>,
     * <code>Clear</code>, <code>Log Data...</code> and mute buttons.
     * 
     * @return The button <code>JPanel</code>
     */
    private JPanel makeButtonPanel() {
        JPanel buttonPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        buttonPanel.setLayout(layout);

        c.fill = GridBagConstraints.VERTICAL;
        c.anchor = GridBagConstraints.CENTER;

        c.insets = new Insets(0, 0, 0, 0);
        c.weightx = 1.0;
        c.weighty = 1.0;

        StartStopButton.setFont(new Font("Comic Sans MS", Font.BOLD, 14));
        StartStopButton.setText("Start");
        StartStopButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                StartStopButtonMouseClicked(evt);
            }
        });

        layout.setConstraints(StartStopButton, c);
        buttonPanel.add(StartStopButton);

        ClearButton.setFont(new Font("Comic Sans MS", Font.BOLD, 14));
        ClearButton.setText("Clear");
        ClearButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                ClearButtonMouseClicked(evt);
            }
        });
        layout.setConstraints(ClearButton, c);
        buttonPanel.add(ClearButton);

        LogData.setFont(new Font("Comic Sans MS", Font.BOLD, 14));
        LogData.setText("Log data...");
        LogData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                LogDataActionPerformed(evt);
            }
        });
        layout.setConstraints(LogData, c);
        buttonPanel.add(LogData);

        // Place a mute button last in this row
        mute = new JButton(unmutedIcon);
        mute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                MuteActionPerformed(evt);
            }
        });
        c.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(mute, c);
        buttonPanel.add(mute);

        return buttonPanel;
    }

    /**
     * Respond to a <code>LogData...</code> button event. Display the
     * <code>logDataFrame</code> containing the
     * <code>DataLoggerControl</code> pane.
     * 
     * @param evt Triggering action event
     */
    private void LogDataActionPerformed(ActionEvent evt) {
        logDataFrame.setVisible(true);
    }

    private void MuteActionPerformed(ActionEvent evt) {
        // Unmuting plays the clip once. Like updateCount, this needs audioClip to have loaded.
        if (isMuted) {
            mute.setIcon(unmutedIcon);
            isMuted = false;
            // ding
            audioClip.play();
        } else {
            mute.setIcon(mutedIcon);
            isMuted = true;
        }

    }

    /**
     * Respond to <code>Clear</code> button events.
     * <p>
     * Send an OpCtrClear instruction to clear all three detector counters and
     * clear their respective counter panels.
     * 
     * @param evt Triggering mouse event
     */
    private void ClearButtonMouseClicked(MouseEvent evt) {
        // The device counters are cleared first, then the panels, so accumulated counts restart
        // from zero along with the hardware.
        sendCtrControl(OpCtrClear, 0, 0x3F);

        for (int i = 0; i < 3; i++) {
            counterPanel[i].clear();
        }
    }

    /**
     * Respond to <code>Start</code> button events.
     * <p>
     * Toggle state in <code>StartStopButton</code> and send an OpCtrEnable
     * instruction to enable or disable the counters.
     * 
     * @param evt Triggering mouse event
     */
    private void StartStopButtonMouseClicked(MouseEvent evt) {
        int enable;

        if (StartStopButton.isSelected()) {
            enable = 1;
            StartStopButton.setText("Stop");
        } else {
            enable = 0;
            StartStopButton.setText("Start");
        }
        sendCtrControl(OpCtrEnable, enable, 0x3F);
    }

    /**
     * Respond to <code>exit</code> events.
     * <p>
     * Close the detector and exit.
     * 
     * @param evt Triggering window event
     */
    private void exitForm(WindowEvent evt) {
        usb.mjgCloseUSB();
        isUsbOpen = false;
        System.exit(0);
    }

    /**
     * Generic utility method for some common commands. Sends the required
     * <code>OpCtrEnable</code> or <code>OpCtrClear</code> to the counter
     * channels selected by <code>mask</code>.
     * 
     * @param opcode The OpCtrEnable/OpCtrClear opcode written to the counter
     *            channels
     * @param value 0 to disable the counter channel(s) or any non-zero value to
     *            enable a counter channel
     * @param mask Which counter channels are involved?
     */
    private static void sendCtrControl(final int opcode, final int value,
            final int mask) {
        int[] ulIn = new int[68];
        int[] ulOut = new int[68];

        // OpWriteExec sets the top bit of the opcode byte, so OpCtrClear becomes 2 | 128 = 130
        // (0x82).
        ulIn[0] = opcode | OpWriteExec;
        ulIn[1] = value;
        ulIn[2] = 0x02;
        ulIn[3] = 0x00;
        ulIn[4] = mask;
        ulIn[5] = 0x22;

        try {
            sendUSB(ulIn);

            // This is the same follow-up request and unused read as in sendTHold.
            ulIn[0] = OpCtrVal;
            ulIn[1] = 0x00;
            ulIn[2] = 0x04;
            ulIn[3] = 0x00;
            ulIn[4] = 0x02;

            sendUSB(ulIn);

            getUSB(ulOut);
        } catch (IOException ioe) {
            // Being static, this method cannot reach deviceControlPanel, so on failure the serial
            // field keeps its colour. Later calls skip all USB traffic because isUsbOpen is now
            // false.
            usb.mjgCloseUSB();
            isUsbOpen = false;
        }
    }

    /**
     * Get returned USB device responses.
     * 
     * @param ulOut Array receiving the integer values read from the USB
     *            device
     * @throws IOException
     */
    private static void getUSB(final int[] ulOut) throws IOException {
        int rc;

        // While no device is open nothing is read. The caller's array stays zero-filled and is
        // parsed as zeros, which gives ADC readings of 0; updateCount keeps the last count.
        if (isUsbOpen == false) {
            return;
        }

        rc = usb.mjgRead(ulOut);
        if (rc != 0) {
            throw new IOException();
        }
    }

    /**
     * Send USB commands to device.
     * 
     * @param ulIn Pointer to list of integer values to be written to USB device
     * @throws IOException
     */
    private static void sendUSB(final int[] ulIn) throws IOException {
        int rc;

        // Writes are skipped without error while closed. The timer keeps running without a device,
        // and each command does nothing.
        if (isUsbOpen == false) {
            return;
        }

        rc = usb.mjgWrite(ulIn);
        if (rc != 0) {
            throw new IOException();
        }
    }

    private static void launch() {
        // usb must exist before the frame is built, because DeviceControlPanel enumerates devices
        // in its constructor.
        usb = new JniCosmix();
        Cosmix1p0 cosmix = new Cosmix1p0();
        cosmix.pack();
        cosmix.setVisible(true);
    }

    /**
     * Launch the application using the Swing <code>invokeLater</code>
     * method.
     */
    public static void main(String args[]) {
        // invokeLater builds the GUI on the event dispatch thread, the same thread the timer ticks
        // run on.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                launch();
            }
        });
    }
}
