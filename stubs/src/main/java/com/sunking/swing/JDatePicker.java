/*
 * Stand-in for the com.sunking.swing date picker, which can't be had: a JSpinner over the JDK's
 * SpinnerDateModel showing yyyy-MM-dd.
 */
package com.sunking.swing;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class JDatePicker extends JSpinner {
	private static final long serialVersionUID = 1L;

	/**
	 * @param style display style of the original widget; this stand-in has only one
	 */
	public JDatePicker(int style, Date date) {
		super(new SpinnerDateModel(date, null, null, Calendar.DAY_OF_MONTH));
		setEditor(new JSpinner.DateEditor(this, "yyyy-MM-dd"));
	}

	public Date getSelectedDate() {
		return (Date) getValue();
	}
}
