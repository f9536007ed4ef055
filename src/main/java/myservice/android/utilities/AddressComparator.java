/*
 * Orders Record objects by the first integer in firstLine: lines without a non-zero number come
 * first, then numbered lines in ascending order, and equal numbers or text-only pairs fall back to
 * plain string comparison.
 */
package myservice.android.utilities;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressComparator implements Comparator<Record> {

    /**
     * Takes the first match anywhere in the text, so "Flat 3, 45 Road" yields 3, and text with no
     * digits yields 0.
     */
    private int extractNumberFromString(String text) {
        Pattern pattern = Pattern.compile("-?\\d+");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                // too many digits for an int: sort it past every number that fits
                return matcher.group().startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
            }
        } else
            return 0;
    }

    @Override
    public int compare(Record textRecord1, Record textRecord2) {
        String text1 = textRecord1.firstLine;
        String text2 = textRecord2.firstLine;

        int number1 = extractNumberFromString(text1);
        int number2 = extractNumberFromString(text2);

        // A parsed 0 counts the same as no number, so "0 Elm" sorts among the text-only lines.
        if (number1 == 0 && number2 != 0) return -1;
        if (number1 != 0 && number2 == 0) return 1;

        if (number1 != 0 && number2 != 0)
            if (number1 == number2)
                return text1.compareTo(text2);
            else
                return number1 < number2 ? -1 : 1;

        // Both are text.
        return text1.compareTo(text2);
    }

}
