/*
 * Opens a Swing window that shows the current date and time inside a labeled read-only text area.
 * The text is written in the full UK style and in the time zone of the calendar that
 * CalendarFactory hands out. Everything runs on the event dispatch thread, and the locale must be
 * stored on CalendarFactory before the calendar is fetched.
 */
import com.hs.swingx.JLabeledTextArea;
import com.hs.util.CalendarFactory;

import java.awt.Color;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example: a window holding a JLabeledTextArea whose value is today's date from CalendarFactory.
 * Run: java -cp 001_hs/target/classes 001_hs/example/DateExample.java
 */
public class DateExample {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            CalendarFactory.changeLocale(Locale.UK);
            GregorianCalendar cal = CalendarFactory.getGregorianCalendarInstance();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG, Locale.UK);
            // Without this the formatter would use the JVM's default zone, not the calendar's.
            format.setTimeZone(cal.getTimeZone());

            JLabeledTextArea area = new JLabeledTextArea("Today in Central Europe");
            area.setValue(format.format(cal.getTime())
                + " - a long value wraps at word boundaries inside the read-only text area.");
            area.setBackground(new Color(0xEEEEFF));

            JFrame frame = new JFrame("JLabeledTextArea example");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(area);
            frame.setSize(320, 160);
            frame.setVisible(true);
        });
    }
}
