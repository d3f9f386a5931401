/*
 * An applet that reads a date-time string from a device through a mod.device connection, shows it
 * in a year field and month, day, hour and minute combo boxes, and writes an edited value back.
 * init finds the host from the code base and retries the connection every second until it is
 * connected. getDate then parses the device string into the m_ fields, and displayDate loads those
 * fields into the widgets. The m_ strings are the shared state: getDate and updateDate fill them,
 * and setDate formats them as year.month.day-hour:minute:second.
 */
package timeset;

import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import modbus.mod;

public class TimeSet extends JApplet {
	private JTextField EbxYear;
	private JComboBox CbxMinute;
	private JComboBox CbxHour;
	private JComboBox CbxDay;
	// names of month and how many days in them in a non-leap year
	enum Month
	{
		January(31),
		February(28),
		March(31),
		April(30),
		May(31),
		June(30),
		July(31),
		August(31),
		September(30),
		October(31),
		November(30),
		December(31);
		
		/**
		 * Days in a non-leap year; getDayQty is the only place February's count is adjusted.
		 */
		int dayQty;
		Month(int days){
			dayQty=days;
		}
		
		/**
		 * Gregorian rule: 2000 and 2024 are leap years, 1900 is not.
		 */
		boolean isLeap(int year){
			return ((year % 400 == 0)||(year % 4 == 0 && year % 100 != 0));
		}
		
		int getDayQty(int year){
			int retval=dayQty;
			if(this == Month.February && isLeap(year))
				retval=29;
			return retval;
		}
		
		/**
		 * Pads and keeps the last two characters, e.g. March has ordinal 2, giving "0003" and then
		 * "03", the same form as m_month.
		 */
		public String getMonth(){
			// add one to the zero-based ordinal (January==0)
			String retval=("000"+ (this.ordinal()+1));
			return retval.substring(retval.length() - 2);
		}
	};
	private JComboBox CbxMonth;
	private JButton BnUpdate= new JButton();
	private JCheckBox Ckb24hr= new JCheckBox();
	private static final long serialVersionUID = 1L;
	// default values
	String m_year="1970";
	/**
	 * These hold the current value as zero-padded text; displayDate turns them back into combo
	 * indexes, so each must parse as an int in range.
	 */
	String m_month="01";
	String m_day="01";
	String m_hour="00";
	String m_minutes="00";
	String m_seconds="00";
	/**
	 * Connection used by both getDate and setDate; both read or write object 65288 with first
	 * argument 1, in the same text format.
	 */
	private mod.device comBas = new mod.device();
	/**
	 * Stays false while the constructor fills CbxMonth, so the month listener cannot rebuild days
	 * from the still-empty year field.
	 */
	private boolean init_complete=false;
	private String hostAddress;
	////////////////////////////////////////////////////
	static boolean dbug_on=false;
	static String dbug_ip="192.168.92.68";
	
	/**
	 * Minutes are filled as indexes 0 to 59 and months in enum order, so a combo index equals the
	 * minute value or the month ordinal.
	 */
	public TimeSet() {
		getContentPane().setLayout(null);
		initComponents();
		CbxMinute.removeAllItems();
		for(int i=0; i<60; i++)
			CbxMinute.addItem(Integer.toString(i));
		CbxMonth.removeAllItems();
		for(Month mo : Month.values()){
			CbxMonth.addItem(mo);
		}
		init_complete=true;
	}

	public void init() {
		hostAddress = getCodeBase().toString().toLowerCase();
		if(dbug_on)
			hostAddress=dbug_ip;
		else if (hostAddress.startsWith("file"))
			hostAddress="localhost";
		else {            //Get server name from URL
			hostAddress = getCodeBase().getHost();
		}
		BnUpdate.setText("Waiting to Connect");
		// Blocks init until a connection succeeds, trying port 502 once a second; the button text
		// shows this wait.
		while(!comBas.IsConnected()){
			comBas.Connect(hostAddress, 502, 3);
			if(!comBas.IsConnected())
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
		}
		BnUpdate.setText("UPDATE");
		getDate();
		displayDate();
	}

	public void destroy() {
	}

	/**
	 * Keeps the last two digits, e.g. 7 gives "007" and then "07", while 123 gives "23".
	 */
	private String twoDigits(int number)
	{
		String s = "00" + Integer.toString(number);
		s=s.substring(s.length() - 2);
		return s;
	}

	/**
	 * Order matters: the month and year must be set before initDaysOfMonth builds the day list,
	 * and the hour list must be rebuilt before an hour index is chosen. m_month "03" selects index
	 * 2, March, and m_day "15" selects index 14.
	 */
	private void displayDate()
	{
		EbxYear.setText(m_year);
		Month mo= Month.values()[Integer.parseInt(m_month)-1];
		CbxMonth.setSelectedItem(mo);
		initDaysOfMonth();
		CbxDay.setSelectedIndex(Integer.parseInt(m_day)-1);
		initHours();
		CbxHour.setSelectedIndex(Integer.parseInt(m_hour));
		CbxMinute.setSelectedIndex(Integer.parseInt(m_minutes));
	}
	
	/**
	 * Both lists hold 24 entries in the same hour order, so index 13 is "13" or "1pm" and an index
	 * carries over when the mode changes.
	 */
	private void initHours()
	{
		CbxHour.removeAllItems();
		if(Ckb24hr.isSelected()){
			for(int i=0; i<24; i++)
					CbxHour.addItem(twoDigits(i));
		}
		else{
			CbxHour.addItem( "12am" );
			for(int i=1; i<12; i++)
				CbxHour.addItem( i+"am" );
			CbxHour.addItem( "12pm" );
			for(int i=1; i<12; i++)
				CbxHour.addItem( i+"pm" );
		}
	}
	
	/**
	 * Reads the year from the text field to count February's days; returns one more than the
	 * number of days added, e.g. 30 for February 2024.
	 */
	private int initDaysOfMonth(){
		Month mo = (Month) CbxMonth.getSelectedItem();
		int yr=Integer.parseInt(EbxYear.getText());
		int dayQty=mo.getDayQty(yr)+1;
		CbxDay.removeAllItems();
		for(int i=1; i<dayQty; i++)
			CbxDay.addItem(Integer.toString(i));
		return dayQty;
	}

	/**
	 * Returns 0 when the text is unchanged or accepted and -1 when it is rejected. Unparsable text
	 * is put back to the last good year; a number of 1970 or lower is rejected but left in the
	 * field.
	 */
	private int updateYear()
	{
		int year;
		int retval=0;
		// if input hasn't changed do nothing
		if(m_year.equals(EbxYear.getText()))
			return 0;
		try{
			year=Integer.parseInt(EbxYear.getText());
			if(year>1970)
				m_year=EbxYear.getText();
			else
				retval=-1;	// bad input
		}
		catch(NumberFormatException nmfe) {
			EbxYear.setText(m_year);
			retval=-1;
		}
		// if we did NOT make an illegal change
		if(retval==0){
			// The day is kept by index, so day 31 becomes day 1 when the new list is shorter.
			int dayIdx=CbxDay.getSelectedIndex();
			// change the # of days in the month combo-box, accounting for leap years
			initDaysOfMonth();
			// make sure this is a valid selection given the change to # of days
			if(dayIdx<CbxDay.getItemCount())
				CbxDay.setSelectedIndex(dayIdx);
			else
				CbxDay.setSelectedIndex(0);
		}
		return retval;
	}

	/**
	 * Example output: "2024.03.15-08:05:00"; returns -1 only when the write throws IOException.
	 */
	private int setDate()
	{
		int retval=0;
		String date = "";
		date+= m_year + "." + m_month + "." + m_day + "-";
		date+= m_hour + ":" + m_minutes + ":" + m_seconds;
		try{
			comBas.WriteObj(1, 65288, date);
		}catch(IOException ioe){
			retval=-1;
		}
		return retval;
	}

	/**
	 * Splits on the separators in order, '.', '.', '-', ':', ':', each search starting after the
	 * previous one. "2024.03.15-08:05:00" gives year "2024", month "03", day "15", hour "08",
	 * minutes "05" and seconds "00".
	 */
	private int getDate()
	{
		int retval=0;
		int idx_l;	// left slice index
		int idx_r;	// right slice index
		idx_l=0;
		String date = "";
		try{
			date=comBas.ReadObjStr(1, 65288);
			idx_r=date.indexOf('.',idx_l);
			m_year=date.substring(idx_l,idx_r);
			idx_l=idx_r+1;
			idx_r=date.indexOf('.',(idx_r+1));
			m_month=date.substring(idx_l,idx_r);
			idx_l=idx_r+1;
			idx_r=date.indexOf('-',(idx_r+1));
			m_day=date.substring(idx_l,idx_r);
			idx_l=idx_r+1;
			idx_r=date.indexOf(':',(idx_r+1));
			m_hour=date.substring(idx_l,idx_r);
			idx_l=idx_r+1;
			idx_r=date.indexOf(':',(idx_r+1));
			m_minutes=date.substring(idx_l,idx_r);
			m_seconds=date.substring((idx_r+1));
		}
		catch(IOException ioe){
			// On a read failure every field goes back to the defaults, so displayDate still has
			// values it can parse.
			m_year="1970";
			m_month="01";			
			m_day="01";			
			m_hour="00";			
			m_minutes="00";			
			m_seconds="00";
			retval=-1;
		}
		return retval;
	}

	
	private void updateDate() {
		// updateYear takes the year field's text, or refuses it and nothing is written
		if(updateYear()!=0)
			return;
		// Indexes become values: month and day indexes are zero-based, so one is added, while hour
		// and minute indexes already equal their values.
		m_month=twoDigits(CbxMonth.getSelectedIndex()+1);
		m_day=twoDigits(CbxDay.getSelectedIndex()+1);
		m_hour=twoDigits(CbxHour.getSelectedIndex());
		m_minutes=twoDigits(CbxMinute.getSelectedIndex());
		m_seconds="00";
		BnUpdate.setText(setDate()==0 ? "UPDATE" : "Update failed");
	}

	private void initComponents()
	{
		//////////////////////////////////////////////////////////////////////
		JLabel yearLabel = new JLabel();
		yearLabel.setHorizontalAlignment( SwingConstants.CENTER );
		yearLabel.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		yearLabel.setText( "Year" );
		yearLabel.setBounds( 10, 10, 90, 15 );
		getContentPane().add( yearLabel );
		//////////////////////////////////////////////////////////////////////
		JLabel monthLabel = new JLabel();
		monthLabel.setHorizontalAlignment( SwingConstants.CENTER );
		monthLabel.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		monthLabel.setText( "Month" );
		monthLabel.setBounds( 106, 10, 100, 15 );
		getContentPane().add( monthLabel );
		//////////////////////////////////////////////////////////////////////
		EbxYear = new JTextField();
		// Enter or loss of focus commits the year, which also rebuilds the day list for leap
		// years.
		EbxYear.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent evt) {
				if(evt.getKeyChar()=='\n')
					updateYear();
			}
		});
		EbxYear.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent evt) {
				updateYear();
			}
		});
		EbxYear.setHorizontalAlignment( SwingConstants.CENTER );
		EbxYear.setBounds( 10, 31, 90, 25 );
		getContentPane().add( EbxYear );
		//////////////////////////////////////////////////////////////////////
		CbxMonth = new JComboBox();
		// Rebuilds the day list so it matches the new month's length.
		CbxMonth.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if(init_complete)
					initDaysOfMonth();
			}
		});
		CbxMonth.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		CbxMonth.setBounds( 106, 31, 100, 24 );
		getContentPane().add( CbxMonth );
		//////////////////////////////////////////////////////////////////////
		CbxDay = new JComboBox();
		CbxDay.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		CbxDay.setBounds( 212, 31, 60, 24 );
		getContentPane().add( CbxDay );
		//////////////////////////////////////////////////////////////////////
		JLabel dayLabel = new JLabel();
		dayLabel.setHorizontalAlignment( SwingConstants.CENTER );
		dayLabel.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		dayLabel.setText( "Day" );
		dayLabel.setBounds( 212, 10, 60, 15 );
		getContentPane().add( dayLabel );
		//////////////////////////////////////////////////////////////////////
		CbxHour = new JComboBox();
		CbxHour.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		// Placeholder list that initHours replaces before any hour is shown.
		CbxHour.setModel( new DefaultComboBoxModel( new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23" } ) );
		CbxHour.setBounds( 10, 83, 90, 24 );
		getContentPane().add( CbxHour );
		//////////////////////////////////////////////////////////////////////
		JLabel hourLabel = new JLabel();
		hourLabel.setHorizontalAlignment( SwingConstants.CENTER );
		hourLabel.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		hourLabel.setText( "Hour" );
		hourLabel.setBounds( 10, 62, 90, 15 );
		getContentPane().add( hourLabel );
		//////////////////////////////////////////////////////////////////////
		JLabel minuteLabel = new JLabel();
		minuteLabel.setHorizontalAlignment( SwingConstants.CENTER );
		minuteLabel.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
		minuteLabel.setText( "Minute" );
		minuteLabel.setBounds( 106, 62, 100, 15 );
		getContentPane().add( minuteLabel );
		//////////////////////////////////////////////////////////////////////
		CbxMinute = new JComboBox();
		CbxMinute.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		CbxMinute.setBounds( 106, 83, 100, 24 );
		getContentPane().add( CbxMinute );
		//////////////////////////////////////////////////////////////////////
		BnUpdate.setText( "Update" );
		BnUpdate.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				updateDate();
			}
		});
		BnUpdate.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		BnUpdate.setBounds( 10, 124, 262, 25);
		getContentPane().add( BnUpdate );
		//////////////////////////////////////////////////////////////////////
		Ckb24hr.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
		// Keeps the selected hour by index across the switch between 24-hour and am/pm labels.
		Ckb24hr.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				int curHour=CbxHour.getSelectedIndex();
				initHours();
				CbxHour.setSelectedIndex(curHour);
			}
		});
		Ckb24hr.setText( "24HR" );
		Ckb24hr.setBounds( 212, 84, 60, 23 );
		getContentPane().add( Ckb24hr );
	}
}
