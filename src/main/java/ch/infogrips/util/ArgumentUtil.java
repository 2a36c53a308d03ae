/*
 * Collects command-line options of the form -name value into a raw Hashtable that callers look up
 * by option name.
 */
package ch.infogrips.util;

import java.util.Hashtable;

public final class ArgumentUtil {

	// Turns "-name value" pairs into a table keyed by the name without its dash.
	// A name with no value after it is left out.
	public static Hashtable getArguments(String[] args) {
		Hashtable table = new Hashtable();
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-") && i + 1 < args.length && !args[i + 1].startsWith("-")) {
				// The pre-increment consumes the value, so "-a -b c" yields only b mapped to c.
				table.put(args[i].substring(1), args[++i]);
			}
		}
		return table;
	}

}
