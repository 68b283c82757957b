/*
 * Builds readable text about devices from configurable templates. Get creates one shared instance
 * whose constructor, only when the stored Version differs from the running one, merges the bundled
 * Name, Status and Active config files into CSProperties. StatusMsg fills a per-class template by
 * replacing each {property} or {property|transform} with the device's value through Expand and
 * Select. ReportActive groups devices by class, uses IsActive to test each class's Active
 * expression, and lists the names of the active devices.
 */
package com.fenvotix.conciergeserver;

import com.fenvotix.conciergeserver.vera.Base;
import com.fenvotix.conciergeserver.vera.Device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Status
{
	static private Status sStatus = null;

	/**
	 * Format template that splits on a delimiter but keeps it as its own token: the lookbehind
	 * cuts after each delimiter and the lookahead cuts before it.
	 */
	private static String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";

	// Private constructor prevents instantiation from other classes.
	private Status()
	{
		try
		{
			String Version = CSProperties.getStringProperty("Version", "");
			// Reseeding runs once per installed version; the new Version is stored only after all
			// three files load, so a failure retries at the next start.
			if (!Version.equals(ConciergeServer.sVersion))
			{
				ProcessFile("Name");
				ProcessFile("Status");
				ProcessFile("Active");
				CSProperties.setStringProperty("Version", ConciergeServer.sVersion);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	static public Status Get()
	{
		if (sStatus == null)
		{
			sStatus = new Status();
		}
		return sStatus;
	}

	private Pattern mBracePattern = Pattern.compile("\\{[^\\{\\}]+\\}");
	/**
	 * Splits an Active expression into operand, operator, value and connector tokens, e.g.
	 * "{Status} eq 1 and {Level} gt 50" becomes {Status}, eq, 1, and, {Level}, gt, 50, each still
	 * carrying its spaces until trimmed.
	 */
	private Pattern mSplitter = Pattern.compile(String.format(WITH_DELIMITER," gt | lt | eq | ne | and | or "));

	public String StatusMsg(Customization custom, Device object)
	{
		String className = object.getClass().getSimpleName();
		String result = custom.StatusMsg(className);
		// A customization returning an empty string falls back to the Status-<class> property; if
		// neither exists the method returns null.
		if (result.length() == 0) result = CSProperties.getStringProperty("Status-"+className,null);

		if (result != null)
		{
			// Does the status string contain any item(s) enclosed in braces
			Matcher m = mBracePattern.matcher(result);
			// Each pass expands the first brace group and rescans the rewritten string, so "{Name}
			// is {Status|0:off;1:on}" is filled left to right; reset is needed because the matcher
			// still holds the old input.
			while (m.find())
			{
				String match = m.group();
				match = match.substring(1,match.length()-1);
				// quoteReplacement keeps any $ or \ in the device value from being read as a group
				// reference.
				result = m.replaceFirst(Matcher.quoteReplacement(Expand(object, match)));
				m.reset(result);
			}
		}
		return result;
	}

	public String ReportActive(Customization custom, VeraDatabase db)
	{
		String result = "";
		// An empty ignore list, so no device ID is excluded here.
		int[] Ignore = new int[0];
		// For each device type
		for (String cn : db.mVeraObjects.keySet())
		{
			// For additional identifier
			int found = 0;
			String tmp = "";
			for (String von : db.mVeraObjects.get(cn).keySet())
			{
				// Get the devices
				List<Base> l = db.mVeraObjects.get(cn).get(von);
				// The class of the first element decides whether the whole list is examined.
				if (l.get(0) instanceof Device)
				{
					for (int i = 0; i < l.size(); i++)
					{
						Device object = (Device)l.get(i);
						if (IsActive(custom, object, Ignore))
						{
							if (found > 0)
								tmp += "; ";
							found += 1;
							tmp += object.mName;
						}
					}
				}
			}
			if (found > 0)
			{
				String name = custom.ClassName(cn);
				// Produces e.g. "The following Lights are active:Kitchen; Hall. ", preferring the
				// customization's class name, then Name-<class>, then the raw class key.
				result += "The following "+(name.length() > 0 ? name : GetClassDisplayName(cn))+((found == 1)?" is":" are")+" active:"+tmp+". ";
			}
		}
		if (result.equals(""))
		{
			result += "Nothing is active.";
		}
		return result;
	}

	private void ProcessFile(String kind) throws Exception
	{
		String path = String.format("/%s.config",kind);
	  	InputStream istream = this.getClass().getResourceAsStream(path);
		// Falls back to a file of the same name relative to the working directory when the
		// resource is not on the classpath.
		if (istream == null)
		{
			path = path.substring(1);
			istream = new FileInputStream(path);
		}
		InputStreamReader insr = new InputStreamReader(istream);
		BufferedReader binsr = new BufferedReader(insr);
		String line;
		while ((line = binsr.readLine()) != null)
		{
			int i = line.indexOf(":");
			if (i < 0)
				continue;
			String key = line.substring(0,i);
			String value = line.substring(i+1);
			String pkey = String.format("%s-%s",kind,key);
			String dpkey = String.format("def-%s-%s",kind,key);
			String cv = CSProperties.getStringProperty(pkey, null);
			// A new line
			if (cv == null)
			{
				// Only missing keys are written, so a value a user already changed under kind-key
				// survives an upgrade.
				CSProperties.setStringProperty(pkey, value);
			}
			cv = CSProperties.getStringProperty(dpkey, null);
			// An updated default line
			if (cv == null || !cv.equals(value))
			{
				// The def- copy always tracks the shipped value, keeping the factory default next
				// to the possibly edited one.
				CSProperties.setStringProperty(dpkey, value);
			}
		}
		binsr.close();
	}

	private String GetClassDisplayName(String classname)
	{
		return CSProperties.getStringProperty("Name-"+classname, classname);
	}

	private String Expand(Device object, String option)
	{
		int i = option.indexOf("|");
		String dOption = option;
		String dTransform = null;
		// Requiring i > 0 means a leading "|" is not a separator; "Status|0:off;1:on" gives option
		// Status and transform 0:off;1:on.
		if (i > 0)
		{
			dOption = option.substring(0,i);
			dTransform = option.substring(i+1);
		}
		String tmp = object.GetProperty(dOption);
		if (tmp != null)
		{
			dOption = tmp;
			if (dTransform != null)
			{
				if (dTransform.equals("TimeStamp"))
				{
					DateFormat df = DateFormat.getDateTimeInstance();
					// The property holds seconds since the epoch while Date expects milliseconds,
					// hence the factor 1000.
					dOption = df.format(new Date(Long.parseLong(dOption) * 1000L));
				}
				else
				{
					dOption = Select(dOption, dTransform);
				}
			}
		}
		else
		{
			// An unknown property shows as Problem:<name> in the message instead of failing.
			dOption = "Problem:"+dOption;
		}
		return dOption;
	}

	private String Select(String txt, String Options)
	{
		// Options alternate value and replacement: "0:off;1:on;?" splits to 0, off, 1, on, ?; txt
		// "1" returns on, and any unmatched txt returns the last part, here ?.
		String[] parts = Options.split("[:;]");

		String result = null;
		for (int i = 0; i + 1 < parts.length; i+=2)
		{
			if (txt.equals(parts[i]))
			{
				result = parts[i+1];
				break;
			}
		}
		if (result == null)
		{
			if (parts == null)
				result = Options;
			else
				result = parts[parts.length-1];
		}
		return result;
	}

	private boolean IsActive(Customization custom, Device object, int[] Ignore)
	{
		boolean result = false;

		String className = object.getClass().getSimpleName();

		if (!custom.IgnoreActive(object))
		{
			String expr = custom.ActiveExpression(className);
			if (expr.length() == 0) expr = CSProperties.getStringProperty("Active-"+className,null);

			if ((expr != null) && (expr.length() > 0))
			{
				if (Ignore != null)
				{
					for (int i = 0; i < Ignore.length; i++)
					{
						if (Ignore[i] == object.mID)
						{
							// Ignored IDs report inactive even when the expression would hold.
							return result;
						}
					}
				}
				String[] parts = mSplitter.split(expr);

				// Parse the string
				for (int i = 0; i < parts.length; i+=4)
				{
					boolean lr = false;
	
					String pv = parts[i].trim();
					// Drops the braces so {Level} looks up property Level; a missing property then
					// compares as the empty string.
					pv = pv.substring(1,pv.length()-1);
					pv = object.GetProperty(pv);
					if (pv == null)
					{
						pv = "";
					}
					String op = parts[i+1].trim();
					String ov = parts[i+2].trim();
					if (op.equals("eq"))
					{
						lr = pv.equals(ov);
					}
					else if (op.equals("ne"))
					{
						lr = !pv.equals(ov);
					}
					else if (op.equals("gt"))
					{
						lr = pv.length() > 0 && Float.valueOf(pv)>Float.valueOf(ov);	// a device without the value is not active
					}
					else if (op.equals("lt"))
					{
						lr = pv.length() > 0 && Float.valueOf(pv)<Float.valueOf(ov);
					}

					// Clauses combine strictly left to right with no precedence, so "A or B and C"
					// is (A or B) and C; the connector is the token just before each operand.
					if (i > 0)
					{
						String cs = parts[i-1].trim();
						if (cs.equals("and"))
						{
							result = result && lr;
						}
						else
						{
							result = result || lr;
						}
					}
					else
					{
						result = lr;
					}
				}
			}
		}

		return result;
	}
}
