package kmi.guiutil;

import kmi.tools.Parameters;

/**
 * Example that opens StringMapperDialog on three channel parameters and five choices, then
 * prints the parameters as OK left them, or "Canceled".
 * Usage: StringMapperExample
 */
public class StringMapperExample {
    public static void main(String[] args) {
        Parameters params = new Parameters();
        params.setValue("ch1", "HN 2");
        String[] tags = {"ch1", "ch2", "ch3"};
        String[] labels = {"Channel 1", "Channel 2", "Channel 3"};
        String[] choices = {"HN 1", "HN 2", "HN 3", "HN 4", "OFF"};
        StringMapperDialog dlg = new StringMapperDialog(null, "Map channels", params, tags,
                labels, choices, null, "OFF", false, true, false);
        System.out.println(dlg.isCanceled() ? "Canceled" : params.toString());
        System.exit(0);
    }
}
