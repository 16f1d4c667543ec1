/*
 * Provides a Swing panel for choosing a CSV output file and a log interval, for starting,
 * stopping, pausing and resuming data logging, and for plotting rate and pressure against time.
 * Button and text-field events all arrive in actionPerformed, which opens or closes the shared
 * FileWriter, switches which buttons are enabled and toggles the progress bar. The progress bar's
 * indeterminate flag is itself the logging state, and both isLogging and writeTimestamp read it. A
 * record line is built in three steps: writeTimestamp writes the date and elapsed-time prefix,
 * values go through getStream, and flush ends the line. Preferences keep the file name and the
 * interval between runs.
 */
package mjg.instrument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.jfree.data.time.Minute;

///////////////////////////////////////////////////////////////////////////////////

public class DataLoggerControl extends JPanel implements ActionListener { 
	// start/stop data logging controls     
	Preferences	    	prefs 			= Preferences.userNodeForPackage(DataLoggerControl.class).node("CosmixDataLoggerControl");
	/**
	 * Filled through updateCharts, which adds one point to each chart per call.
	 */
	TimeSeriesChart 	rateChart;
	TimeSeriesChart 	pressureChart;

	JTextField			fileNameTF;
	JTextField			intervalTF;
	JProgressBar 		progressBar;
	JButton				stopButton;
	JButton				startButton;
	JButton				pauseButton;
	JButton				resumeButton;

	/**
	 * Null whenever no file is open; openStream sets it, closeStream clears it, and the Start
	 * branch reads null as a failed open.
	 */
	FileWriter			dataStream;
	/**
	 * Wall-clock milliseconds taken when Start succeeded; Resume does not reset it, so elapsed
	 * times written after a pause include the paused span.
	 */
	long				loggingStartTime;
	/**
	 * Seconds between records, seeded from the "interval" preference (default 10) and changed in
	 * the interval branch of actionPerformed.
	 */
	int					loggingInterval;
	
	public DataLoggerControl() {
		this.setLayout(new GridBagLayout());
		GridBagConstraints gbConstraints = new GridBagConstraints();      
		gbConstraints.insets=new Insets(2,2,2,2);
		gbConstraints.weightx = 1.0; //Layout of the panel w/ grid bag layout....
		
		JPanel filePane = new JPanel();
		filePane.setBorder(BorderFactory.createTitledBorder("Output file"));
		// Starts with the last saved file name, or "cosmix.csv" on first run. With no action
		// command set, pressing Enter here sends the field text as the command, which normally
		// matches no branch in actionPerformed.
		fileNameTF = new JTextField(prefs.get("fileName","cosmix.csv"),50);
		fileNameTF.setEditable(true);
		fileNameTF.addActionListener(this);
		fileNameTF.setToolTipText("Output file name");
		filePane.add(fileNameTF);
		JButton browseButton = new JButton("Browse...");
		browseButton.setActionCommand("browse");
		browseButton.addActionListener(this);
		filePane.add(browseButton,gbConstraints);
		
		this.add(filePane, gbConstraints);

		JPanel intervalPane = new JPanel();
		intervalPane.setBorder(BorderFactory.createTitledBorder("Log interval [sec]"));
		loggingInterval = this.prefs.getInt("interval",10);
		intervalTF = new JTextField(String.format("%1$d",loggingInterval),10);
		intervalTF.setEditable(true);
		intervalTF.setActionCommand("interval");
		intervalTF.addActionListener(this);
		intervalTF.setToolTipText("Time between logging data records in seconds");
		intervalPane.add(intervalTF);
		// REMAINDER makes this component the last in its row, and the reset to 1 keeps later adds
		// from inheriting it. As a result the file and interval panes share the top row, and each
		// component added after them gets a row of its own.
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.add(intervalPane, gbConstraints);
		gbConstraints.gridwidth = 1;
		
		this.progressBar = new JProgressBar();
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// HORIZONTAL stretches the bar across the full row; fill goes back to NONE so the charts
		// and buttons keep their preferred sizes.
		gbConstraints.fill      = GridBagConstraints.HORIZONTAL;
		this.add(this.progressBar, gbConstraints);
		gbConstraints.gridwidth = 1 ;
		gbConstraints.fill      = GridBagConstraints.NONE;
		
		rateChart = new TimeSeriesChart("Rate [Hz]");
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.add(rateChart.getChartPanel(),gbConstraints);
		gbConstraints.gridwidth = 1;

		pressureChart = new TimeSeriesChart("Pressure [mbar]");
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.add(pressureChart.getChartPanel(),gbConstraints);
		gbConstraints.gridwidth = 1;
		
		JPanel startStopPanel = new JPanel();
		// One row of four equal cells, filled in the order Start, Stop, Pause, Resume.
		startStopPanel.setLayout(new GridLayout(1,4));
	    startButton = new JButton("Start");
		startButton.addActionListener(this);  
		startButton.setActionCommand("start"); 
		// At first only Start is enabled; the other buttons become usable through the state
		// changes in actionPerformed.
		startButton.setEnabled(true);
		startStopPanel.add(startButton);
		    
		stopButton = new JButton("Stop");
		stopButton.addActionListener(this);  
		stopButton.setActionCommand("stop"); 
		stopButton.setEnabled(false);
		startStopPanel.add(stopButton);
		
	    pauseButton = new JButton("Pause");
		pauseButton.addActionListener(this);  
		pauseButton.setActionCommand("pause"); 
		pauseButton.setEnabled(false);
		startStopPanel.add(pauseButton);
		
	    resumeButton = new JButton("Resume");
		resumeButton.addActionListener(this);  
		resumeButton.setActionCommand("resume"); 
		resumeButton.setEnabled(false);
		startStopPanel.add(resumeButton);
		
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		this.add(startStopPanel,gbConstraints);  
		gbConstraints.gridwidth = 1;
	}
	
	///////////////////////////////////////////////////////////////////////////////

	public void closeStream() {
		try {
			if (this.dataStream!=null) {
				// The field is cleared only after close succeeds, so a second call with nothing
				// open does nothing. If close throws, a warning is printed and the old writer
				// stays in the field.
				this.dataStream.close();
				this.dataStream = null;
			}
		} catch (IOException e) {   System.err.println("Warning: "+e.getMessage());  
		}		
	}
	
	///////////////////////////////////////////////////////////////////////////////

	public void openStream() {
		String fileName = this.fileNameTF.getText();
		System.out.println("Opening "+fileName);
		try {
			if (this.dataStream!=null) {
				this.dataStream.close();
				this.dataStream = null;
			}
			
			// FileWriter without an append flag truncates an existing file, so each Start begins a
			// fresh file. If the file cannot be created, the exception skips the header and
			// dataStream stays null.
			this.dataStream = new FileWriter(fileName);
			
			// Nine columns: a date-time, the elapsed time, then seven value columns.
			String headerLine = "DD/MM/YYYY HH:MM:SS , time , count0 , count1 , countc , adc0 , adc1 , adc2 , adc3\n";
			this.dataStream.write(headerLine, 0, headerLine.length());
	
		} catch (IOException e) {   System.err.println("Warning: "+e.getMessage());    
		}		
	}
	
	///////////////////////////////////////////////////////////////////////////////

	public void updatePreferences() {
		String fileName = this.fileNameTF.getText();
		// Only the file name is saved here; the interval is saved when it is entered in its field.
		prefs.put("fileName",fileName);
	}
	
	///////////////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent event) {
		String cmd = event.getActionCommand();
		if(cmd!=null) {
			if (cmd.equals("start")) {
				// The name is saved before opening, so it is remembered even if the open fails.
				this.updatePreferences();
				this.openStream();
				// A file that could not be opened leaves logging off and the buttons as they were.
				if (this.dataStream==null) {
					return;
				}
				this.startButton.setEnabled(false);
				this.stopButton.setEnabled(true);
				this.pauseButton.setEnabled(true);
				this.resumeButton.setEnabled(false);
				// The start time is taken after the file is open, and elapsed times in records
				// count from here.
				this.loggingStartTime = new Date().getTime();				
				// Setting indeterminate to true is what marks logging as active for isLogging and
				// writeTimestamp.
				this.progressBar.setIndeterminate(true);
			} else if (cmd.equals("stop")) {
				this.startButton.setEnabled(true);
				this.stopButton.setEnabled(false);
				this.pauseButton.setEnabled(false);
				this.resumeButton.setEnabled(false);				
				// Saving again on Stop keeps any name typed or browsed since Start.
				this.updatePreferences();
				this.closeStream();
				this.progressBar.setIndeterminate(false);
			} else if (cmd.equals("pause")) {
				this.startButton.setEnabled(false);
				this.stopButton.setEnabled(true);
				this.pauseButton.setEnabled(false);
				this.resumeButton.setEnabled(true);
				// Pause leaves the file open and only clears the logging flag, so writeTimestamp
				// stops writing while Resume can carry on in the same file.
				this.progressBar.setIndeterminate(false);
			} else if (cmd.equals("resume")) {
				this.startButton.setEnabled(false);
				this.stopButton.setEnabled(true);
				this.pauseButton.setEnabled(true);
				this.resumeButton.setEnabled(false);
				// Resume sets the flag again without touching loggingStartTime or the file.
				this.progressBar.setIndeterminate(true);		
			} else if (cmd.equals("browse")) {
				JFileChooser jFileChooser = new JFileChooser();
				// Only an approved choice replaces the field text; the path reaches preferences on
				// the next Start or Stop.
				if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) { 
					this.fileNameTF.setText(jFileChooser.getSelectedFile().getAbsolutePath());
				};
			} else if (cmd.equals("interval")) {
				// Read only when Enter is pressed in the interval field. Text that is not a number
				// keeps the interval in use, and the field shows it; below 1 s it becomes 1 s, since
				// an interval of 0 would divide by zero on every timer tick.
				try {
					this.loggingInterval = Math.max(1,Integer.parseInt(this.intervalTF.getText()));
				} catch (NumberFormatException e) { }
				// Writing the value back shows the parsed result before it is saved: for example
				// "0" becomes "1", and "abc" reverts to the previous interval.
				this.intervalTF.setText(String.format("%1$d",this.loggingInterval));
				this.prefs.putInt("interval",this.loggingInterval);			
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public int getLoggingInterval() {
		return this.loggingInterval;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public void writeTimestamp(Date dataDate) {
		// Writes nothing while not logging, so no prefix is written before Start or during a
		// pause.
		if (this.progressBar.isIndeterminate()) {
			long elapsedTime = dataDate.getTime() - this.loggingStartTime;
			try { 
			// Writes day/month/year, then the 24-hour HH:MM:SS time, then the elapsed
			// milliseconds. A sample taken 12500 ms after Start ends in " , 12500 ,", leaving the
			// trailing comma for the next value.
			this.dataStream.write(String.format("%1$td/%1$tm/%1$tY %1$tT , %2$d ,",dataDate,elapsedTime));
			} catch (java.io.IOException e) { System.out.println("Logging exception"); }
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public FileWriter getStream() {
		// Returns null when no file is open; anything written here joins the line that
		// writeTimestamp started.
		return this.dataStream;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public void flush() {
		try {
		// The newline ends the record, and flush pushes it to the file so the file stays current
		// while logging continues.
		this.dataStream.write("\n");
		this.dataStream.flush();
		} catch (java.io.IOException e) { System.out.println("Logging exception"); }
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public boolean isLogging() {
		// True between Start or Resume and the next Pause or Stop.
		return this.progressBar.isIndeterminate();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public void updateCharts(Date dataDate, double rate, double pressure) {
	    // Minute drops the seconds, so each point is keyed by its minute, and JFreeChart's
	    // TimeSeries.add rejects a second value for a minute already in the series with a
	    // SeriesException. Points are added whether or not logging is active.
	    this.rateChart.getSeries().add(new Minute(dataDate),rate);
	    this.pressureChart.getSeries().add(new Minute(dataDate),pressure);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	
}; // End of DataLoggerControl class

///////////////////////////////////////////////////////////////////////////////////
