/*
 * Drives the unit converter and the keypad calculator through their on-screen controls and checks
 * the text they show. Spinner 0 picks the category, and spinners 1 and 2 pick the from and to
 * units. Each selection is followed by a 20 ms advance so that posted layout and selection
 * callbacks run. Values are typed straight into the first EditText. The calculator tests click one
 * key for each character, then read the result from the card that holds the = key.
 */
package com.brirorio.dreamkit;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConverterCalculatorTest extends AppDriver {

    /** Chooses the category, then the from and to units, by position, as a user picks them. */
    private void convert(int category, int from, int to, String value) {
        select(0, category);
        select(1, from);
        select(2, to);
        nth(EditText.class, 0).setText(value);
        idle();
    }

    private void select(int spinner, int position) {
        nth(Spinner.class, spinner).setSelection(position);
        advance(20);
    }

    private void press(String keys) {
        // Each character must be the exact text of a clickable key; a character with no matching
        // key fails the click's assertion.
        for (char key : keys.toCharArray()) click(String.valueOf(key));
    }

    private String calculate(String keys) {
        click("C");
        press(keys);
        click("=");
        // The = key's grandparent is taken as the calculator card and its first child as the
        // display, so this depends on that nesting of the layout.
        LinearLayout card = (LinearLayout) withText("=").get(0).getParent().getParent();
        return ((TextView) card.getChildAt(0)).getText().toString();
    }

    @Test
    public void converterConvertsTheTypedValueBetweenUnits() {
        click("Converter");
        assertTrue(shows("0.1 cm"));
        // A comma is read as a decimal point: the default pair of units scales by 0.1, so 12,5
        // shows 1.25 cm.
        nth(EditText.class, 0).setText("12,5");
        assertTrue(shows("1.25 cm"));
        convert(1, 1, 3, "2");
        assertTrue(shows("4.4092 lb"));
        convert(3, 0, 1, "100");
        assertTrue(shows("212 F"));
        nth(EditText.class, 0).setText("abc");
        // Text that does not parse, and empty text, both show 0 instead of an error.
        assertTrue(shows("0"));
        nth(EditText.class, 0).setText("");
        assertTrue(shows("0"));
    }

    @Test
    public void converterTemperaturesGoThroughCelsiusDataIsBinaryAndNumbersAreTrimmed() {
        click("Converter");
        // 212 F becomes 100 C and then 373.15 K, going through Celsius.
        convert(3, 1, 2, "212");
        assertTrue(shows("373.15 K"));
        convert(3, 2, 0, "0");
        assertTrue(shows("-273.15 C"));
        // Data units step by 1024, not 1000: the unit at position 2 equals 1024 KB, and the unit
        // at position 0 is a 1024th of a KB, shown as 0.0009766.
        convert(6, 2, 1, "1");
        assertTrue(shows("1024 KB"));
        convert(6, 4, 3, "1");
        assertTrue(shows("1024 GB"));
        convert(6, 0, 1, "1");
        assertTrue(shows("0.0009766 KB"));
        // Large results switch to exponent form with three decimals, here 5.000e+06.
        convert(0, 3, 0, "5");
        assertTrue(shows("5.000e+06 mm"));
        convert(0, 7, 3, "1");
        assertTrue(shows("1.6093 km"));
        // 2.5 times 3.6 gives 9, shown without a trailing .0.
        convert(5, 0, 1, "2.5");
        assertTrue(shows("9 km/h"));
    }

    @Test
    public void calculatorEvaluatesKeypadExpressionsWithClearAndBack() {
        click("Calculator");
        assertTrue(shows("0"));
        // Multiplication binds first: 12+12 gives 24.
        press("12+3*4");
        assertTrue(shows("12+3*4"));
        click("=");
        assertTrue(shows("24"));
        // Keys typed after = continue from the result: 24/5 gives 4.8.
        press("/5");
        click("=");
        assertTrue(shows("4.8"));
        click("C");
        press("7/");
        // Back removes one character; removing the last one shows 0.
        click("Back");
        assertTrue(shows("7"));
        click("Back");
        assertTrue(shows("0"));
        press("(");
        click("=");
        assertTrue(shows("Error"));
    }

    @Test
    public void calculatorHonoursPrecedenceSignsAndParentheses() {
        click("Calculator");
        // 8-2-1 giving 5 and 8/4/2 giving 1 prove left-to-right grouping. The last cases cover a
        // minus after an operator, a double minus, and a leading decimal point.
        assertEquals("14", calculate("2+3*4"));
        assertEquals("5", calculate("8-2-1"));
        assertEquals("1", calculate("8/4/2"));
        assertEquals("20", calculate("(2+3)*4"));
        assertEquals("-3", calculate("-(2+1)"));
        assertEquals("-6", calculate("2*-3"));
        assertEquals("3", calculate("--3"));
        assertEquals("0.75", calculate("((1.5))*.5"));
    }

    @Test
    public void calculatorRejectsBadExpressionsAndKeepsThem() {
        click("Calculator");
        // Unbalanced parentheses, a second decimal point, a dangling or leading binary operator
        // and empty parentheses each give Error.
        for (String bad : new String[]{"2)", "(2", "1.2.3", "2+", "*3", "()"}) {
            assertEquals(bad, "Error", calculate(bad));
        }
        click("C");
        click("=");
        assertTrue(shows("Error"));
        // After Error the expression 2) is kept, so Back edits it to 2, which then evaluates.
        press("2)");
        click("=");
        click("Back");
        assertTrue(shows("2"));
        click("=");
        assertTrue(shows("2"));
    }
}
