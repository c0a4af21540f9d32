/*
 * Runs an interactive shell that maps typed commands onto public methods of Command classes found
 * by reflection. main runs each program argument as one command, then reads commands line by line
 * until input ends. processCommand treats leading words as a package path to find the Command
 * class, then routes to help listings, set_/show_ property methods, or a method named after the
 * command. invokeCommand retries that method with several argument conversions, and invokeMethod
 * builds a new handler instance for every call, so instance fields do not carry over between
 * commands. Return values are printed, and exceptions are printed as stack traces on the shell's
 * output.
 */
package com.soltaren.impronto.tools.btshell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.bluetooth.UUID;

public class BtShell {
	BufferedReader in;
	PrintWriter out;

	public static String VERSION = "0.1";

	public static void main(String[] args) throws IOException {
		BtShell shell = new BtShell(System.in, System.out);

		// Each argument is one whole command line, e.g. the single argument "disc general".
		for (int i = 0; i < args.length; i++)
			shell.processCommand(args[i]);

		shell.processCommands();
	}

	public BtShell(InputStream is, OutputStream os) throws IOException {
		in = new BufferedReader(new InputStreamReader(is));
		out = new PrintWriter(new OutputStreamWriter(os));

	}

	public void processCommands() throws IOException {
		while (true) {
			prompt();
			String command = in.readLine();
			// End of input is treated as quit; the println ends the line left open by the prompt.
			if (command == null) {
				out.println();
				command = "quit";
			}
			if (!command.equals("")) {
				if (command.equals("?"))
					command = "help";
				// "!ls -l" becomes "bang ls -l", which reaches Command.bang with the String array
				// {"ls", "-l"}.
				if (command.startsWith("!"))
					command = "bang " + command.substring(1);

				processCommand(command);
			}
		}
	}

	/**
	 * process a single command.
	 */
	void processCommand(String command) {
		StringTokenizer st = new StringTokenizer(command);
		Vector tokens = new Vector();

		Class clazz = null;

		if (st.countTokens() < 0)
			return;

		while (st.hasMoreTokens())
			tokens.add(st.nextToken());

		// choose the class to operate on.
		// try the longest package path first, then shorter ones

		int skip = tokens.size() - 1;

		// Tries the longest package path first. For "bt connect x", skip starts at 2 and tries
		// ...btshell.bt.connect.Command, then ...btshell.bt.Command, then ...btshell.Command.
		// Dashes become underscores, and the last token is never used as a package name. skip
		// drops by one only on ClassNotFoundException, so after the loop it counts the tokens used
		// as the path.
		for (int i = skip; i >= 0; i--) {
			String clazzName = "com.soltaren.impronto.tools.btshell";

			for (int j = 0; j < skip; j++)
				clazzName += "." + ((String) tokens.get(j)).replace('-', '_');

			clazzName += ".Command";

			try {
				clazz = Class.forName(clazzName);
				break;
			}
			catch (ClassNotFoundException ex) {
				skip--;
			}
		}

		// just in case we couldn't find a command handler

		if (clazz == null) {
			out.println("error: unknown command: " + command);
			return;
		}

		// Drops the package tokens so the first remaining token is the command name.
		while (skip-- > 0)
			tokens.remove(0);

		// try and invoke a command

		command = (String) tokens.remove(0);
		command = command.replace('-', '_');

		Object ret;

		// "set name foo" becomes invokeSet(clazz, "name", ["foo"]), which calls set_name("foo").
		if (command.equals("set")) {
			if (tokens.size() == 0 || tokens.get(0).equals("help"))
				ret = invokeSetHelp(clazz);
			else {
				command = (String) tokens.remove(0);
				ret = invokeSet(clazz, command, tokens);
			}
		}
		else if (command.equals("show")) {
			if (tokens.size() == 0 || tokens.get(0).equals("help"))
				ret = invokeShowHelp(clazz);
			else {
				command = (String) tokens.remove(0);
				ret = invokeShow(clazz, command, tokens);
			}
		}
		else if (command.equals("help"))
			ret = invokeHelp(clazz);
		else if (tokens.size() > 0 && tokens.get(0).equals("help"))
			ret = invokeCommandHelp(clazz, command);
		else
			ret = invokeCommand(clazz, command, tokens);

		// Unwraps the handler's own exception so its trace is shown; void handlers return null and
		// print nothing.
		if (ret instanceof InvocationTargetException) {
			((InvocationTargetException) ret).getTargetException()
				.printStackTrace(out);
		}
		else if (ret instanceof Throwable)
			((Throwable) ret).printStackTrace(out);
		else if (ret != null)
			out.println(ret.toString());
	}

	Object invokeCommandHelp(Class clazz, String command) {
		try {
			return invokeMethod(clazz, command + "_help", new Vector());
		}
		catch (NoSuchMethodException ex) {
		}
		if (command.startsWith("set_"))
			command = command.substring(4);
		if (command.startsWith("show_"))
			command = command.substring(5);
		return "error: no help available for "+command;
	}

	Object invokeCommand(Class clazz, String command, Vector args) {
		// try first an exact match:
		// this uses 3 tries.  1st convert to Boolean/Integer where possible.
		// 2nd treat all args as Strings.
		// 3rd try passing an array of Strings

		Vector origArgs = (Vector) args.clone();
		// Converts args: "true"/"false" become Boolean, decimal text becomes Integer, anything
		// else stays a String, so "10" can match an int parameter.
		args = new Vector();
		for (int i = 0; i < origArgs.size(); i++) {
			String arg = (String) origArgs.get(i);
			if (arg.equals("true"))
				args.add(Boolean.TRUE);
			else if (arg.equals("false"))
				args.add(Boolean.FALSE);
			else {
				try {
					args.add(Integer.valueOf(arg));
				}
				catch (NumberFormatException ex) {
					args.add(arg);
				}
			}
		}

		try {
			return invokeMethod(clazz, command, args);
		}
		catch (NoSuchMethodException ex) {
		}

		// The second try passes every argument as a String. "set rmi h 1099 n" first looks for
		// set_rmi(String, int, String), fails, then finds set_rmi(String, String, String).
		try {
			return invokeMethod(clazz, command, origArgs);
		}
		catch (NoSuchMethodException ex) {
		}

		// a UUID parameter takes its argument in hex, as in "echo-client 1101 100"
		Method[] methods = clazz.getMethods();
		// For a same-name method with the same argument count, each UUID parameter gets a
		// short-form UUID parsed as hex from the raw text, e.g. "echo-client 1101 100" gives
		// (UUID, int). A parse failure or no match moves on to the next method.
		for (int i = 0; i < methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if (!methods[i].getName().equals(command) || types.length != args.size())
				continue;
			Vector uuidArgs = (Vector) args.clone();
			try {
				for (int j = 0; j < types.length; j++)
					if (types[j].equals(UUID.class))
						uuidArgs.set(j, new UUID((String) origArgs.get(j), false));
				return invokeMethod(clazz, command, uuidArgs);
			}
			catch (IllegalArgumentException ex) {
			}
			catch (NoSuchMethodException ex) {
			}
		}

		args = new Vector();
		// Last form: all raw arguments as one String array, as bang(String[]) expects.
		args.add(0, (String[]) origArgs.toArray(new String[0]));
		try {
			return invokeMethod(clazz, command, args);
		}
		catch (NoSuchMethodException ex) {
		}

		// check if a method exists with the correct name, but the wrong args
		// provide help if this is the case.

		for (int i = 0; i < methods.length; i++) {
			// A method with this name exists but no argument form matched, so its usage text is
			// shown instead.
			if (methods[i].getName().equals(command))
				return invokeCommandHelp(clazz, command);
		}

		if (command.startsWith("set_"))
			return "error: no such property: "+command.substring(4);
		if (command.startsWith("show_"))
			return "error: no such property: "+command.substring(5);

		return "error: no such command: "+command;
	}

	Object invokeMethod(Class clazz, String methodName, Vector args)
		throws NoSuchMethodException {
		// Boolean and Integer are mapped to boolean and int, because getMethod matches parameter
		// types exactly and handlers declare primitives; String, String[] and UUID stay as they
		// are.
		Class[] argTypes = new Class[args.size()];
		for (int i = 0; i < args.size(); i++) {
			Class argType = args.get(i).getClass();
			if (argType.equals(Boolean.class))
				argType = boolean.class;
			else if (argType.equals(Integer.class))
				argType = int.class;
			argTypes[i] = argType;
		}

		Method method;

		try {
			// A NoSuchMethodException from getMethod goes back to the caller so it can try the
			// next argument form; other reflection failures are returned as values for
			// processCommand to print.
			method = clazz.getMethod(methodName, argTypes);
		}
		catch (SecurityException ex) {
			return ex;
		}

		Object instance;

		try {
			// Needs a public no-argument constructor; a fresh instance is made for every call.
			instance = clazz.getConstructor().newInstance();
		}
		catch (InvocationTargetException ex) {
			return ex;
		}
		catch (InstantiationException ex) {
			return ex;
		}
		catch (IllegalAccessException ex) {
			return ex;
		}

		try {
			return method.invoke(instance, args.toArray());
		}
		catch (InvocationTargetException ex) {
			return ex;
		}
		catch (IllegalAccessException ex) {
			return ex;
		}
	}

	String invokeHelp(Class clazz) {
		StringBuffer buf = new StringBuffer();
		Method[] methods = clazz.getMethods();

		TreeSet set = new TreeSet();

		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];

			// Only public methods declared by this class itself, so inherited ones such as
			// toString are not listed; help, set_ and show_ methods are left out and names are
			// shown with dashes.
			if (method.getDeclaringClass().equals(clazz) &&
				Modifier.isPublic(method.getModifiers()) &&
				!method.getName().endsWith("_help") &&
				!method.getName().startsWith("set_") &&
				!method.getName().startsWith("show_"))
				set.add(method.getName().replace('_', '-'));
		}

		set.add("set");
		set.add("show");

		buf.append("commands:\n");

		Iterator it = set.iterator();

		while (it.hasNext()) {
			buf.append("\t");
			buf.append(it.next().toString());
			buf.append("\n");
		}
		// Drops the trailing newline; "set" and "show" are always added, so the set is never empty
		// here.
		buf.setLength(buf.length() - 1);

		return buf.toString();
	}

	String invokeSetHelp(Class clazz) {
		StringBuffer buf = new StringBuffer();
		Method[] methods = clazz.getMethods();

		TreeSet set = new TreeSet();

		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];

			if (method.getDeclaringClass().equals(clazz) &&
				Modifier.isPublic(method.getModifiers()) &&
				!method.getName().endsWith("_help") &&
				method.getName().startsWith("set_"))
				set.add(method.getName().substring(4).replace('_', '-'));
		}

		buf.append("parameters:\n");

		Iterator it = set.iterator();

		while (it.hasNext()) {
			buf.append("\t");
			buf.append(it.next().toString());
			buf.append("\n");
		}
		buf.setLength(buf.length() - 1);

		return buf.toString();
	}

	String invokeShowHelp(Class clazz) {
		StringBuffer buf = new StringBuffer();
		Method[] methods = clazz.getMethods();

		TreeSet set = new TreeSet();

		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];

			if (method.getDeclaringClass().equals(clazz) &&
				Modifier.isPublic(method.getModifiers()) &&
				!method.getName().endsWith("_help") &&
				method.getName().startsWith("show_"))
				set.add(method.getName().substring(5).replace('_', '-'));
		}

		buf.append("parameters:\n");

		Iterator it = set.iterator();

		while (it.hasNext()) {
			buf.append("\t");
			buf.append(it.next().toString());
			buf.append("\n");
		}
		buf.setLength(buf.length() - 1);

		return buf.toString();
	}

	Object invokeSet(Class clazz, String prop, Vector args) {
		// "set name" with no value shows the usage of set_name rather than calling it.
		if (args.size() == 0 || (args.size() == 1 && args.get(0).equals("help")))
			return invokeCommandHelp(clazz, "set_" + prop);

		return invokeCommand(clazz, "set_" + prop, args);
	}

	Object invokeShow(Class clazz, String prop, Vector args) {
		// Unlike set, show with no arguments calls show_<prop>() directly; only a lone "help" asks
		// for usage.
		if (args.size() == 1 && args.get(0).equals("help"))
			return invokeCommandHelp(clazz, "show_" + prop);

		return invokeCommand(clazz, "show_" + prop, args);
	}

	void prompt() {
		// Flushed so the prompt appears before readLine blocks.
		out.print("btshell> ");
		out.flush();
	}
}
