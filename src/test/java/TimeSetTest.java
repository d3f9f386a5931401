/*
 * Drives the TimeSet applet, hosted through AppletHost.show, against a ModbusDevice on localhost
 * port 502. Tests that need the device start it with startDevice, which also writes a known date
 * into object 65288, and stopDevice shuts it down afterwards. Controls are found by their index in
 * the content pane and are changed or clicked through invokeAndWait, so each assertion runs after
 * the dispatch has returned.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import modbus.mod;
import timeset.TimeSet;

// The applet's jobs, hosted as the example hosts it, against the stand-in device on port 502.
class TimeSetTest {
	// indexes of the controls in the applet's content pane
	static final int YEAR = 2, MONTH = 3, DAY = 4, HOUR = 6, MINUTE = 9, UPDATE = 10, HR24 = 11;
	ModbusDevice device;
	Thread serving;

	@AfterEach
	void stopDevice() throws Exception {
		if (device != null) {
			device.close();
			serving.join();	// port 502 is free once its accept has returned
		}
	}

	void startDevice(String date) throws IOException {
		device = new ModbusDevice(502);
		serving = new Thread(device::serve);
		serving.start();
		// A separate client writes the date before any applet is created, so init reads this value
		// instead of the machine's current time.
		client().WriteObj(1, 65288, date);
	}

	static mod.device client() {
		mod.device client = new mod.device();
		client.Connect("localhost", 502, 3);
		return client;
	}

	static TimeSet hosted() throws IOException {
		return AppletHost.show(new File(".").toURI().toURL());
	}

	static TimeSet started() throws IOException {
		TimeSet applet = hosted();
		applet.init();
		return applet;
	}

	@SuppressWarnings("unchecked")
	static <T> T control(TimeSet applet, int index) {
		// The cast is unchecked, so a wrong index shows up as a ClassCastException where the
		// caller assigns the result.
		return (T) applet.getContentPane().getComponent(index);
	}

	static void onScreen(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	static void fire(Component c, AWTEvent... events) throws Exception {
		onScreen(() -> {
			for (AWTEvent e : events)
				c.dispatchEvent(e);
		});
	}

	static void click(Component c) throws Exception {
		// A JButton fires its action when a press is followed by a release inside it, and the
		// click completes the usual sequence.
		fire(c, new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1),
				new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1),
				new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	static void enterYear(TimeSet applet, String text) throws Exception {
		JTextField year = control(applet, YEAR);
		onScreen(() -> year.setText(text));
		// The text is set first, then a typed newline is dispatched; KEY_TYPED events must carry
		// VK_UNDEFINED as their key code.
		fire(year, new KeyEvent(year, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n'));
	}

	static void select(TimeSet applet, int control, int index) throws Exception {
		JComboBox<?> box = control(applet, control);
		onScreen(() -> box.setSelectedIndex(index));
	}

	static int days(TimeSet applet) {
		// The day list's item count is the month's length, for example 29 for February 2024 and 28
		// for February 2023.
		return ((JComboBox<?>) control(applet, DAY)).getItemCount();
	}

	static Object selected(TimeSet applet, int control) {
		return ((JComboBox<?>) control(applet, control)).getSelectedItem();
	}

	@Test
	void connectRetriesUntilTheDeviceAnswers() throws Exception {
		TimeSet applet = hosted();
		Thread init = new Thread(applet::init);
		init.start();
		// The pause lets init fail its first connect, since nothing listens on 502 yet.
		Thread.sleep(1500);
		JButton button = control(applet, UPDATE);
		assertEquals("Waiting to Connect", button.getText());
		startDevice("2024.02.29-15:07:00");
		// join bounds the wait, and the button label then shows whether init got through.
		init.join(5000);
		assertEquals("UPDATE", button.getText());
		// a code base with a port and a path still names the host to connect to
		TimeSet served = AppletHost.show(new URL("http://localhost:8080/timeset/"));
		init = new Thread(served::init);
		init.setDaemon(true);	// it would retry forever if the host were misread
		init.start();
		init.join(5000);
		assertEquals("UPDATE", ((JButton) control(served, UPDATE)).getText());
	}

	@Test
	void showsTheDevicesDate() throws Exception {
		startDevice("2024.02.29-15:07:00");
		TimeSet applet = started();
		assertEquals("2024", ((JTextField) control(applet, YEAR)).getText());
		assertEquals("February", selected(applet, MONTH).toString());
		// 2024 is a leap year, so February has 29 days.
		assertEquals(29, days(applet));
		assertEquals("29", selected(applet, DAY));
		assertEquals("3pm", selected(applet, HOUR));
		assertEquals("7", selected(applet, MINUTE));
	}

	@Test
	void yearRebuildsTheDaysAndRefusesBadInput() throws Exception {
		startDevice("2023.02.10-15:07:00");
		TimeSet applet = started();
		assertEquals(28, days(applet));
		enterYear(applet, "2024");
		assertEquals(29, days(applet));
		enterYear(applet, "abc");
		assertEquals("2024", ((JTextField) control(applet, YEAR)).getText());
		enterYear(applet, "1970");
		assertEquals(29, days(applet));
		enterYear(applet, "x");	// put back to the stored year, which 1970 did not replace
		assertEquals("2024", ((JTextField) control(applet, YEAR)).getText());
	}

	@Test
	void monthRebuildsTheDays() throws Exception {
		startDevice("2023.01.31-15:07:00");
		TimeSet applet = started();
		// Months are indexed from January at 0, so index 3 is April with 30 days and index 1 is
		// February 2023 with 28.
		select(applet, MONTH, 3);
		assertEquals(30, days(applet));
		select(applet, MONTH, 1);
		assertEquals(28, days(applet));
	}

	@Test
	void clock24SwitchesTheHoursKeepingTheHour() throws Exception {
		startDevice("2024.02.29-15:07:00");
		TimeSet applet = started();
		click(control(applet, HR24));
		// After the switch, item 0 is 00 and the selection keeps hour 15 in its 24-hour form.
		assertEquals("00", ((JComboBox<?>) control(applet, HOUR)).getItemAt(0));
		assertEquals("15", selected(applet, HOUR));
		click(control(applet, HR24));
		assertEquals("3pm", selected(applet, HOUR));
	}

	@Test
	void updateWritesTheChosenDate() throws Exception {
		startDevice("2023.02.10-15:07:59");
		TimeSet applet = started();
		// Indexes count from zero: month 11 is December, day 24 is the 25th and hour 8 is 8am. The
		// device's 59 seconds become 00 in the written value.
		select(applet, MONTH, 11);
		select(applet, DAY, 24);
		select(applet, HOUR, 8);
		select(applet, MINUTE, 30);
		click(control(applet, UPDATE));
		assertEquals("2023.12.25-08:30:00", client().ReadObjStr(1, 65288));
		// A fresh applet reads the stored date back, which shows the write reached the device.
		TimeSet restarted = started();
		assertEquals("December", selected(restarted, MONTH).toString());
		assertEquals("25", selected(restarted, DAY));
		assertEquals("8am", selected(restarted, HOUR));
	}
}
