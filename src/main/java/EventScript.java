/*
 * Runs one event script as a tree of command blocks, driven once per frame. The constructor reads
 * header lines (name, id, trigger condition, OK-key flag) and keeps the command lines. process
 * then builds nested Vector blocks shaped [type, state, index, children...], and every child
 * carries a path string such as "|5|4". update tests the trigger against the player sprite. While
 * the event is triggered, runBlock walks the tree and hands leaf commands to exec. A finished
 * command calls advance with its path, and setFinalFrame marks it "end" and moves each enclosing
 * block forward. Conditions and values come from evalBool, evalInt and getIntValue, which read
 * shared game state.
 */
import java.util.Vector;

public final class EventScript
{
/**
 * Sprite ids for a "sprite" trigger, filled by parseCondition; it stays null for the other trigger
 * kinds, and update checks for null before using it.
 */
private int[] sprite_id;
	/**
	 * head also fills eventName, eventId, areaType and keyOk as side effects. The root block is
	 * sequential (type 1) with an empty path, so its children get the paths "|3", "|4" and so on.
	 */
	public EventScript(String lines[])
	{
		commands = new Vector();
		lines = head(lines);
		if(lines == null)
			System.out.println("script error!!!");
		else
		{
			commands = process(lines, 0, lines.length, "", 1);
		}
	}
	private void isIt(String s)
	{
		int i = 0;
		do
		{
			if(i >= commandNames.length)
				break;
			if(firstWord(s).equals(commandNames[i]))
				break;
			i++;
		} while(true);
	}
	/**
	 * Searches a sequential block from index 3 for a plain command whose first word is "else".
	 * Nested blocks are Vector elements and are skipped, so an else that belongs to an inner if is
	 * not matched. Index 3 holds the block's own "if" line, which can never match.
	 */
	private int findElse(Vector vector)
	{
		int i = 3;
		do
		{
			if(i >= vector.size())
				break;
			Object obj = vector.elementAt(i);
			if(!(obj instanceof Vector))
			{
				String as[] = (String[])obj;
				if(equalsCode(firstWord(as[0]), "else") == 0)
					break;
			}
			i++;
		} while(true);
		if(i >= vector.size())
			i = -1;
		return i;
	}
	// returns the index of the closing keyword matching the opening one, or -1
	private int findBlockEnd(String lines[], int start, String opener, String closer)
	{
		// The scan starts on the opener line itself, so the first step raises depth to 1. For
		// example, "if a", "if b", "endIf", "endIf" starting at 0 gives depth 1, 2, 1, 0 and
		// returns 3.
		int depth = 0;
		int k = start;
		String word;
		do
		{
			if(k >= lines.length)
				break;
			word = firstWord(lines[k]);
			if(equalsCode(word, opener) == 0)
				depth++;
			else
			if(equalsCode(word, closer) == 0 && --depth == 0)
				break;
			k++;
		} while(true);
		if(k >= lines.length)
			k = -1;
		return k;
	}
	// marks the command at path s ("|4|5|...") as finished and returns the state of the block
	private String setFinalFrame(Vector vector, String s)
	{
		String s1 = null;
		if(vector.size() <= 0)
			s1 = "end";
		else
		{
			// The first path segment picks a child of this block, and the rest is passed down. For
			// "|5|4", i is 2, j1 is 5 and the child receives "|4".
			int i = s.indexOf('|', 1);
			if(i == -1)
				i = s.length();
			// Element 0 is the block type set by process: 1 runs children one at a time, 0 runs
			// them all at once.
			int l2 = getIntValue((String)vector.elementAt(0));
			int j1 = getIntValue(s.substring(1, i));
			switch(l2)
			{
			// Any other type value counts as already ended.
			default:
				s1 = "end";
				break;

			case 1:
				Object obj = vector.elementAt(j1);
				if(!(obj instanceof Vector))
				{
					// Adds one to the current index instead of setting it from j1. This matches
					// because a sequential block only runs the child at its current index. The
					// finished leaf is marked "end", and finishing the last element (the closer)
					// ends the whole block.
					vector.setElementAt(String.valueOf(1 + getIntValue((String)vector.elementAt(2))), 2);
					((String[])vector.elementAt(j1))[1] = "end";
					if(j1 == vector.size() - 1)
					{
						vector.setElementAt("end", 1);
						s1 = "end";
					} else
					{
						s1 = "ready";
					}
				} else
				if(setFinalFrame((Vector)obj, s.substring(i, s.length())).equals("end"))
				{
					vector.setElementAt(String.valueOf(1 + getIntValue((String)vector.elementAt(2))), 2);
					if(j1 == vector.size() - 1)
					{
						vector.setElementAt("end", 1);
						s1 = "end";
					} else
					{
						s1 = "ready";
					}
				} else
				{
					s1 = "ready";
				}
				break;

			case 0:
				// A parallel block ends only when every child between the opener (index 3) and the
				// closer (the last element) has ended. s1 starts at "end" and any unfinished child
				// turns it back to "ready". The child on the path is marked before it is tested.
				s1 = "end";
				for(int l1 = 4; l1 < vector.size() - 1; l1++)
				{
					Object obj1 = vector.elementAt(l1);
					if(obj1 instanceof Vector)
					{
						Vector vector1 = (Vector)obj1;
						if(l1 == j1)
						{
							if(!setFinalFrame(vector1, s.substring(i, s.length())).equals("end"))
								s1 = "ready";
						} else
						if(!((String)vector1.elementAt(1)).equals("end"))
							s1 = "ready";
						continue;
					}
					String as[] = (String[])obj1;
					if(l1 == j1)
						as[1] = "end";
					if(!as[1].equals("end"))
						s1 = "ready";
				}

				// The state is stored on every call, so a parallel block can also go from "end"
				// back to "ready" if a child was reset.
				vector.setElementAt(s1, 1);
				break;
			}
		}
		return s1;
	}
	// builds a block: [type, state, current index, commands or nested blocks...]
	private Vector process(String as[], int i, int j, String s, int k)
	{
		// k is the block type. When i > 0 this is a nested block: its opener line is as[i-1],
		// stored at index 3, and its children start at 4. The root has no opener, so its children
		// start at 3.
		int l = 3;
		Vector vector = new Vector();
		vector.addElement(String.valueOf(k));
		vector.addElement("ready");
		vector.addElement("3");
		// Nested calls pass j as the closer index plus one, so the closer line becomes the last
		// element. runBlock and setFinalFrame depend on that position.
		if(i > 0)
		{
			vector.addElement(new String[] {
				as[i - 1], "ready", String.valueOf((new StringBuffer(String.valueOf(s))).append("|").append(3).toString())
			});
			l = 4;
		}
		int j1;
		for(int i1 = i; i1 < j; i1 = j1)
		{
			j1 = i1;
			// The child path is this block's path plus the next slot number. For example, s = "|5"
			// with l = 4 gives "|5|4", and l is then raised for the next child.
			String s1 = (new StringBuffer(String.valueOf(s))).append("|").append(l++).toString();
			String s2 = firstWord(as[j1]);
			if(equalsCode(s2, "{") == 0)
			{
				// The nested block covers the lines after the opener up to and including the
				// matching "}". process reads the opener back as as[i-1].
				j1 = findBlockEnd(as, j1, "{", "}");
				vector.addElement(process(as, i1 + 1, j1 + 1, s1, 1));
			} else
			if(equalsCode(s2, "if") == 0)
			{
				j1 = findBlockEnd(as, j1, "if", "endIf");
				vector.addElement(process(as, i1 + 1, j1 + 1, s1, 1));
			} else
			if(equalsCode(s2, "loop") == 0)
			{
				j1 = findBlockEnd(as, j1, "loop", "endLoop");
				vector.addElement(process(as, i1 + 1, j1 + 1, s1, 1));
			} else
			if(equalsCode(s2, "sync") == 0)
			{
				j1 = findBlockEnd(as, j1, "sync", "endSync");
				// A sync block becomes type 0, so all its commands run in parallel. The other
				// blocks are sequential, and "else" stays a plain command inside its if block.
				vector.addElement(process(as, i1 + 1, j1 + 1, s1, 0));
			} else
			{
				vector.addElement(new String[] {
					as[j1], "ready", s1
				});
			}
			// Steps past the closer of a block, or past the single command just added.
			j1++;
		}

		return vector;
	}
	/**
	 * Returns the text before the first space, or the whole string if it has none; a trailing '\r'
	 * is not removed here.
	 */
	private static String firstWord(String s)
	{
		String word;
		if(s.indexOf(' ') != -1)
			word = s.substring(0, s.indexOf(' '));
		else
			word = s.substring(0, s.length());
		return word;
	}
	public static int toInt(String s)
	{
		return getIntValue(s);
	}
	public static boolean toBoolean(String s)
	{
		return parseBool(s);
	}
	/**
	 * Returns the text from the first space, with the space kept, up to '\r' or the end. Callers
	 * pass "if ..." or "loop ..." lines and drop the spaces afterwards with removeSpaces.
	 */
	private static String getNameString(String s)
	{
		int i = s.indexOf(' ');
		int j = s.indexOf('\r');
		String s1;
		if(j == -1)
			s1 = s.substring(i, s.length());
		else
			s1 = s.substring(i, j);
		return s1;
	}
	// single comparison: '<', '>', '=', '~' (not equal) or a boolean name with optional '!'
	private static boolean evalCompare(String s)
	{
		boolean flag = false;
		int opIndex = -1;
		// opIndex ends on the last operator character in the string. For "event[3]=1" the left
		// side is "event[3]", read through getIntValue, and the right side is 1.
		for(int k = 0; k < s.length(); k++)
			if(s.charAt(k) == '>' || s.charAt(k) == '<' || s.charAt(k) == '=' || s.charAt(k) == '~')
				opIndex = k;

		if(opIndex == -1)
		{
			// A '!' anywhere marks negation, but only the first character is removed, so the '!'
			// has to lead, as in "!KEY_OK".
			boolean flag3 = s.indexOf('!') != -1;
			if(flag3)
				flag = !parseBool(s.substring(1, s.length()));
			else
				flag = parseBool(s);
		} else
		{
			String left = s.substring(0, opIndex);
			String right = s.substring(opIndex + 1, s.length());
			char op = s.charAt(opIndex);
			switch(op)
			{
			case 61: // '='
				flag = getIntValue(left) == getIntValue(right);
				break;

			case 126: // '~'
				flag = getIntValue(left) != getIntValue(right);
				break;

			case 60: // '<'
				flag = getIntValue(left) < getIntValue(right);
				break;

			case 62: // '>'
				flag = getIntValue(left) > getIntValue(right);
				break;
			}
		}
		return flag;
	}
	// boolean expression: '&' is and, '@' is or, leading '!' negates
	public static synchronized boolean evalBool(String s)
	{
		boolean flag = false;
		String s1 = s.substring(0, s.length());
		negateCond = false;
		int j = 0;
		// j counts the leading '!' characters.
		for(int i = 0; i < s1.length(); i++)
		{
			boolean flag4 = s1.charAt(i) == '!';
			if(!flag4 || i != j)
				break;
			j++;
		}

		// If the '(' after the bangs closes only at the last character, the whole string is one
		// group. The loop then runs k to the end, and the group is unwrapped below.
		boolean flag1 = s1.charAt(j) == '(';
		if(flag1)
		{
			int k = j + 1;
			int j1 = 1;
			for(; k < s1.length(); k++)
			{
				if(s1.charAt(k) == '(')
					j1++;
				else
				if(s1.charAt(k) == ')')
					j1--;
				if(j1 == 0 && k < s1.length() - 1)
					break;
			}

			if(k >= s1.length())
			{
				// An odd number of bangs keeps the parentheses and negates the result. An even
				// number drops both, so "!!(a)" becomes "a".
				negateCond = j % 2 != 0;
				if(negateCond)
					s1 = s1.substring(j, s1.length());
				else
					s1 = s1.substring(j + 1, s1.length() - 1);
			}
		}
		// The flag is copied into a local at once, because every recursive evalBool call resets
		// the shared static negateCond.
		boolean flag2 = negateCond;
		int i1 = -1;
		int l = 0;
		int k1 = 0;
		do
		{
			if(k1 >= s1.length())
				break;
			if(s1.charAt(k1) == '(')
				l++;
			else
			if(s1.charAt(k1) == ')')
				l--;
			// Splits at the first '&' or '@' at depth 0, and the right side is evaluated as a
			// whole. So "a&b@c" means a & (b@c), with no precedence between the two.
			if(k1 > 0 && l == 0 && (s1.charAt(k1) == '&' || s1.charAt(k1) == '@'))
			{
				i1 = k1;
				break;
			}
			k1++;
		} while(true);
		if(i1 == -1)
		{
			flag1 = false;
			k1 = 0;
			do
			{
				if(k1 >= s1.length())
					break;
				if(s1.charAt(k1) == '&' || s1.charAt(k1) == '@' || s1.charAt(k1) == '(')
				{
					flag1 = true;
					break;
				}
				k1++;
			} while(true);
			// With no top-level operator, a remaining '(' or operator means a wrapped group, which
			// is evaluated again after unwrapping. Otherwise the string is a single comparison.
			if(flag1)
				if(flag2)
					flag = !evalBool(s1);
				else
					flag = evalBool(s1);
			else
			if(flag2)
				flag = !evalCompare(s1);
			else
				flag = evalCompare(s1);
		} else
		{
			// flag2 can only be set when the whole string is one parenthesized group, and such a
			// string has no top-level operator, so this branch needs no negation.
			flag = evalBool(s1.substring(0, i1));
			char op = s1.charAt(i1);
			i1++;
			boolean right = evalBool(s1.substring(i1, s1.length()));
			switch(op)
			{
			case 38: // '&'
				flag = flag && right;
				break;

			case 64: // '@'
				flag = flag || right;
				break;
			}
		}
		return flag;
	}
	// integer expression with + - * / %, leading '^' negates
	private static synchronized int evalInt(String s)
	{
		int k = 0;
		String s1 = s.substring(0, s.length());
		negateExpr = false;
		int j = 0;
		// Any run of leading '^' sets negation; unlike evalBool, the count is not checked for odd
		// or even.
		for(int i = 0; i < s1.length(); i++)
		{
			boolean flag = s1.charAt(i) == '^';
			if(!flag || i != j)
				break;
			negateExpr = true;
			j++;
		}

		boolean flag1 = s1.charAt(j) == '(';
		if(flag1)
		{
			int l = j + 1;
			int k1 = 1;
			for(; l < s1.length(); l++)
			{
				if(s1.charAt(l) == '(')
					k1++;
				else
				if(s1.charAt(l) == ')')
					k1--;
				if(k1 == 0 && l < s1.length() - 1)
					break;
			}

			if(l >= s1.length())
			{
				if(negateExpr)
					s1 = s1.substring(j, s1.length());
				else
					s1 = s1.substring(j + 1, s1.length() - 1);
			}
		} else
		if(negateExpr)
			s1 = s1.substring(j, s1.length());
		boolean flag2 = negateExpr;
		int j1 = -1;
		int i1 = 0;
		int i2 = 0;
		do
		{
			if(i2 >= s1.length())
				break;
			if(s1.charAt(i2) == '(')
				i1++;
			else
			if(s1.charAt(i2) == ')')
				i1--;
			// Splits at the first top-level operator, with no precedence. So "8-2-1" gives 8-(2-1)
			// = 7, and "2*3+4" gives 2*(3+4) = 14.
			if(i1 == 0 && (s1.charAt(i2) == '+' || s1.charAt(i2) == '-' || s1.charAt(i2) == '*' || s1.charAt(i2) == '/' || s1.charAt(i2) == '%'))
			{
				j1 = i2;
				break;
			}
			i2++;
		} while(true);
		if(j1 == -1)
		{
			flag1 = false;
			i2 = 0;
			do
			{
				if(i2 >= s1.length())
					break;
				if(s1.charAt(i2) == '+' || s1.charAt(i2) == '-' || s1.charAt(i2) == '*' || s1.charAt(i2) == '/' || s1.charAt(i2) == '%' || s1.charAt(i2) == '^' || s1.charAt(i2) == '(')
				{
					flag1 = true;
					break;
				}
				i2++;
			} while(true);
			if(flag1)
			{
				if(flag2)
					k = -evalInt(s1);
				else
					k = evalInt(s1);
			} else
			if(flag2)
				k = -getIntValue(s1);
			else
				k = getIntValue(s1);
		} else
		{
			// Without a leading group, a caret negates only the left operand: "^3+2" gives -3+2 =
			// -1. For "^(1+2)*3" the left part "^(1+2)" goes back through evalInt, which negates
			// it itself, so the result is -3*3 = -9.
			k = flag2 && !flag1 ? -evalInt(s1.substring(0, j1)) : evalInt(s1.substring(0, j1));
			char op = s1.charAt(j1);
			j1++;
			int right = evalInt(s1.substring(j1, s1.length()));
			switch(op)
			{
			case 37: // '%'
				k %= right;
				break;

			case 43: // '+'
				k += right;
				break;

			case 45: // '-'
				k -= right;
				break;

			case 47: // '/'
				k /= right;
				break;

			case 42: // '*'
				k *= right;
				break;
			}
		}
		return k;
	}
	/**
	 * Input is trimmed first. "isWin" always gives true, "KEY_OK" reads GameScreen.okPressed, and
	 * any other name gives false.
	 */
	private static boolean parseBool(String s)
	{
		boolean flag = true;
		s = s.trim();
		if(s.equals("true"))
			flag = true;
		else
		if(s.equals("false"))
			flag = false;
		else
		if(s.equals("KEY_OK"))
			flag = GameScreen.okPressed;
		else
		if(s.equals("isWin"))
			flag = true;
		else
			flag = false;
		return flag;
	}
	private static int getIntValue(String s)
	{
		int i = 1;
		s = s.trim();
		try
		{
			// A literal integer is tried first; names are looked up only when parsing fails.
			i = Integer.parseInt(s);
		}
		catch(NumberFormatException _ex)
		{
			String as[] = parseArrayRef(s);
			if(as != null)
			{

				String s1 = as[0];
				// The bracket index is evaluated recursively, so "event[temp]" reads the flag
				// whose number is held in temp.
				int j = getIntValue(as[1]);
				if(s1.equals("event"))
					i = GameData.eventFlags[j];
				else
				if(s1.equals("hp"))
					i = GameState.heroes[j].hp;
				else
				if(s1.equals("point"));
				else
				{
					System.out.println((new StringBuffer("get array value error !!!   ")).append(s1).toString());
					// An unknown array name or variable is printed and gives Integer.MAX_VALUE.
					i = 0x7fffffff;
				}
			} else
			if(s.equals("choice"))
				i = GameScreen.choice;
			else
			if(s.equals("turn"))
				i = Battle.roundCount;
			else
			if(s.equals("battleResult"))
				i = Battle.nextScreen;
			else
			if(s.equals("money"))
				i = GameState.money;
			else
			if(s.equals("temp"))
				i = GameData.temp;
			else
			if(s.equals("isRest"))
				i = GameData.isRest;
			else
			{
				System.out.println((new StringBuffer("get int value error !!!   :  ")).append(s).toString());
				i = 0x7fffffff;
			}
		}
		return i;
	}
	// replaces <int name> and <str name> tags in the text
	private static String expandText(String s)
	{
		StringBuffer stringbuffer = new StringBuffer();
		StringBuffer tag = new StringBuffer();
		boolean inText = true;
		// Characters between '<' and '>' are collected as a tag and split on spaces. "int name"
		// inserts getIntValue(name), so "Gold: <int money>" with money 50 gives "Gold: 50". Tags
		// of other kinds add nothing, and text after a '<' that never closes is dropped.
		for(int i = 0; i < s.length(); i++)
			if(s.charAt(i) == '<')
				inText = false;
			else
			if(s.charAt(i) == '>')
			{
				String as[] = tokenize(tag.toString(), " ");
				if(as[0].equals("int"))
					stringbuffer.append(getIntValue(as[1]));
				else
				if(as[0].equals("str"))
							stringbuffer.append(!as[1].trim().equals("ac") ? "!!!error string!!!" : "str1");
				tag = new StringBuffer();
				inText = true;
			} else
			if(inText)
				stringbuffer.append(s.charAt(i));
			else
				tag.append(s.charAt(i));

		return stringbuffer.toString();
	}
	private void parseCondition(String s)
	{
		// Takes the comma list after the first space, or the whole string if there is none. The
		// first entry is the trigger kind and the rest are its numbers.
		String as[] = split(s.substring(s.indexOf(' ') + 1, s.length()), ",");
		String trigger = as[0];
		if(trigger.equals("area"))
		{
			areaType = 0;
			// The four numbers become the rectangle that update passes to Geometry.intersects; the
			// first one is reduced by one.
			area = new int[] {
				toInt(as[1]) - 1, toInt(as[2]), toInt(as[3]), toInt(as[4])
			};
		} else
		if(trigger.equals("nextArea"))
		{
			areaType = 3;
			area = new int[] {
				toInt(as[1]) - 1, toInt(as[2]), toInt(as[3]), toInt(as[4])
			};
		} else
		if(trigger.equals("sprite"))
		{
			sprite_id = new int[as.length - 1];
			for(int i = 0; i < sprite_id.length; i++)
				sprite_id[i] = toInt(as[i + 1]);

			areaType = 1;
			// keyOk is cleared here, and head sets it again for a "keyOK" line. Whichever of the
			// two lines comes later in the script wins.
			keyOk = false;
		} else
		if(trigger.equals("null"))
			areaType = 2;
		else
			areaType = -1;
	}
	/**
	 * Removes only the space character; tabs and '\r' stay.
	 */
	private static String removeSpaces(String s)
	{
		StringBuffer stringbuffer = new StringBuffer();
		for(int i = 0; i < s.length(); i++)
			if(s.charAt(i) != ' ')
				stringbuffer.append(s.charAt(i));

		return stringbuffer.toString();
	}

	private void runBlock(Vector vector)
	{
		// Empty or finished blocks are skipped, so calling this again on an ended tree does
		// nothing.
		if(vector.size() <= 0 || ((String)vector.elementAt(1)).equals("end"))
			return;
		switch(getIntValue((String)vector.elementAt(0)))
		{
		case 0:
		{
			// Each call runs every child between the opener and the closer. exec ignores commands
			// that are not "ready", so commands that were started or finished are not repeated.
			for(int i = 4; i < vector.size() - 1; i++)
			{
				Object obj = vector.elementAt(i);
				if(obj instanceof Vector)
				{
					Vector vector1 = (Vector)obj;
					runBlock(vector1);
				} else
				{
					exec((String[])obj);
				}
			}

			break;
		}

		case 1:
		{
			// A sequential block looks only at the child at its current index, stored as text in
			// element 2.
			int j = getIntValue((String)vector.elementAt(2));
			Object obj1 = vector.elementAt(j);
			if(obj1 instanceof Vector)
			{
				Vector vector2 = (Vector)obj1;
				runBlock(vector2);
			} else
			{
				String s = ((String[])obj1)[0];
				String s1 = firstWord(s);
				if(s1.equals("loop"))
				{
					String s2 = getNameString(s);
					s2 = removeSpaces(s2);
					// When the condition holds, the whole block is set back to "ready" and the
					// index moves past the header, so the body runs again.
					if(evalBool(s2))
					{
						resetBlock(vector);
						vector.setElementAt(String.valueOf(j + 1), 2);
						runBlock(vector);
					} else
					{
						// When the condition fails, the index jumps to the closer, and advancing
						// the closer's path ends the block, because the closer is the last
						// element.
						vector.setElementAt(String.valueOf(vector.size() - 1), 2);
						advance(((String[])vector.elementAt(vector.size() - 1))[2]);
					}
				} else
				if(s1.equals("if"))
				{
					String s3 = getNameString(s);
					s3 = removeSpaces(s3);
					int l = 0;
					if(evalBool(s3))
					{
						l = j + 1;
					} else
					{
						// When the condition is false, execution goes to the element after "else";
						// with no else it jumps to the closer, like a finished loop.
						l = findElse(vector);
						if(l == -1)
						{
							vector.setElementAt(String.valueOf(vector.size() - 1), 2);
							advance(((String[])vector.elementAt(vector.size() - 1))[2]);
							break;
						}
						l++;
					}
					vector.setElementAt(String.valueOf(l), 2);
					runBlock(vector);
				} else
				if(s1.equals("sync") || s1.equals("{"))
				{
					// Steps over a "{" or "sync" header and runs the next child in the same call.
					vector.setElementAt(String.valueOf(1 + getIntValue((String)vector.elementAt(2))), 2);
					runBlock(vector);
				} else
				if(s1.equals("else"))
				{
					// Reaching "else" means the true branch has finished, so the rest of the block
					// is skipped.
					vector.setElementAt(String.valueOf(vector.size() - 1), 2);
					advance(((String[])vector.elementAt(vector.size() - 1))[2]);
				} else
				if(s1.equals("endSync") || s1.equals("}") || s1.equals("endIf"))
				{
					vector.setElementAt(String.valueOf(1 + getIntValue((String)vector.elementAt(2))), 2);
					advance(((String[])obj1)[2]);
				} else
				if(s1.equals("endLoop"))
				{
					// Jumps back to the loop header at index 3, so the loop condition is tested
					// again.
					vector.setElementAt(String.valueOf(3), 2);
					runBlock(vector);
				} else
				{
					// Any other line is an ordinary command.
					exec((String[])obj1);
				}
			}
			break;
		}

		}
	}
	private static void reset()
	{
		// Puts the player sprite into action -1 with frame 0 when its action is -2. It is called
		// after commands that open dialogs, menus, battles or scenes.
		if(GameState.sprites[GameState.playerIndex].action == -2)
		{
			GameState.sprites[GameState.playerIndex].setAction(-1);
			GameState.sprites[GameState.playerIndex].animFrame = 0;
		}
	}

	/**
	 * Sets every state back to "ready" and every index back to "3", through all nested blocks;
	 * block types are left as they are.
	 */
	private void resetBlock(Vector vector)
	{
		for(int i = 0; i < vector.size(); i++)
		{
			Object obj = vector.elementAt(i);
			switch(i)
			{
			case 0:
				break;

			case 2:
				vector.setElementAt("3", 2);
				break;

			case 1:
				vector.setElementAt("ready", 1);
				break;

			default:
				if(obj instanceof Vector)
				{
					Vector vector1 = (Vector)obj;
					resetBlock(vector1);
				} else
				{
					String as[] = (String[])obj;
					as[1] = "ready";
				}
				break;
			}
		}

	}
	private String[] head(String as[])
	{
		String s = null;
		Vector vector = new Vector();
		// Header keywords are consumed here. Any other line is kept only if its first word
		// contains a '.', and only the trimmed text after its first space is kept. Lines that are
		// empty after trimming are dropped.
		for(int i = 0; i < as.length; i++)
		{
			String s1 = firstWord(as[i]);
			if(s1.equals("event") || s1.equals("battle"))
			{
				eventName = tokenize(as[i], " ")[1];
			} else
			if(s1.equals("id"))
				eventId = getIntValue(tokenize(as[i], " ")[1]);
			else
			if(s1.equals("condition"))
				parseCondition(tokenize(as[i], " ")[1]);
			else
			if(s1.equals("keyOK"))
			{
				keyOk = tokenize(as[i], " ")[1].equals("true") ? true : false;
			} else
			{
				if(s1.indexOf(".") != -1)
				{
					s = as[i].substring(as[i].indexOf(" ") + 1, as[i].length()).trim();
					if(!s.equals(""))
					{
						isIt(s);
						vector.addElement(s);
					}
				}
			}
		}

		String as1[] = new String[vector.size()];
		vector.copyInto(as1);
		return as1;
	}
	/**
	 * Gives 0 for equal strings and 1 otherwise, so callers test for == 0.
	 */
	private static int equalsCode(String s, String s1)
	{
		return !s.equals(s1) ? 1 : 0;
	}
	private void exec(String as[])
	{
		// The state is set to "go" before anything runs, so repeated runBlock calls leave a
		// started command alone until it is advanced.
		if(as[1].equals("ready"))
		{
			as[1] = "go";
			String s = firstWord(as[0]);
			if(s.equals("ctrl"))
			{
				GameData.controlEnabled = parseBool(split(as[0], " ")[1]);
				reset();
			} else
			if(s.equals("set"))
			{
				String as1[] = split(split(as[0], " ")[1], ",");
				setVariable(as1[0], as1[1]);
			} else
			if(s.equals("setNpcInitPos"))
			{
				String as2[] = split(split(as[0], " ")[1], ",");
				int l = as2[0].indexOf("[");
				int i1 = as2[0].indexOf("]");
				// The target looks like "name[index]"; the index between the brackets is
				// evaluated, and the next three entries are stored as shorts.
				int j = getIntValue(as2[0].substring(l + 1, i1));
				GameData.npcInitPos[j][0] = Short.parseShort(as2[1]);
				GameData.npcInitPos[j][1] = Short.parseShort(as2[2]);
				GameData.npcInitPos[j][2] = Short.parseShort(as2[3]);
			} else
			if(s.equals("debug"))
			{
				int k = as[0].indexOf(" ");
				String s1 = as[0].substring(k, as[0].length());
				s1 = s1.trim();
				s1 = expandText(s1);
				GameScreen.showPopup(new String[] {
					s1
				});
			} else
			if(s.equals("complete"))
			{
				// Stores the value as this event's flag. A positive value clears triggered, and
				// update then skips the event while the flag is nonzero.
				int flagValue = getIntValue(split(as[0], " ")[1]);
				if(eventId >= 0)
				{
					GameData.eventFlags[eventId] = (short)flagValue;
					if(flagValue > 0)
						triggered = false;
				}
				// A scene set earlier by "setScene" is applied only here, when the event
				// completes.
				if(sceneSet)
				{
					GameState.spawnParty(sceneArg1, sceneArg2, sceneDir, sceneFlag);
					GameState.setScene(sceneId);
				}
				if(breakBattlePending)
					breakBattlePending = false;
			} else
			if(s.equals("move"))
			{
				String args[] = split(split(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				int x = getIntValue(args[1]);
				int y = getIntValue(args[2]);
				// move, step, showAction and setCamera give their path to setListener and return
				// before the final advance, so they stay "go" until advance is called with that
				// path.
				GameState.sprites[spriteId].setListener(this, as[2]);
				GameState.sprites[spriteId].setGoal(x, y);
				return;
			} else
			if(s.equals("wait"))
			{
				String as4[] = split(split(as[0], " ")[1], ",");
				// Only the second argument is read.
				waitFrames = getIntValue(as4[1]);
			} else
			if(s.equals("npcAppear"))
			{
				String args[] = split(split(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				int x = getIntValue(args[2]);
				int y = getIntValue(args[3]);
				int dir = NpcSprite.parseDirection(args[4]);
				GameState.sprites[spriteId].setAction(-1);
				GameState.sprites[spriteId].setPosition(x, y, dir);
			} else
			if(s.equals("npcDisappear"))
			{
				String args[] = split(split(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				GameState.sprites[spriteId].hide();
			} else
			if(s.equals("setDir"))
			{
				String args[] = split(split(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				int dir = NpcSprite.parseDirection(args[1]);
				GameState.sprites[spriteId].setFacing(dir);
			} else
			if(s.equals("step"))
			{
				String as8[] = split(split(as[0], " ")[1], ",");
				int j2 = getIntValue(as8[0]);
				boolean flag1 = parseBool(as8[1]);
				int i3 = getIntValue(as8[2]);
				boolean flag4 = parseBool(as8[3]);
				// When the fourth argument is true, the player sprite moves instead of the listed
				// sprite.
				if(flag4)
					j2 = GameState.playerIndex;
				GameState.sprites[j2].startMove(flag1, i3);
				GameState.sprites[j2].setListener(this, as[2]);
				return;
			} else
			if(s.equals("showAction"))
			{
				String args[] = split(split(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				byte action = (byte)getIntValue(args[1]);
				GameState.sprites[spriteId].startScripted(action);
				GameState.sprites[spriteId].setListener(this, as[2]);
				return;
			} else
			if(s.equals("showText"))
			{
				String as10[] = split(as[0].substring(as[0].indexOf(" ") + 1), ",");
				String s2 = as10[0];
				int l2 = getIntValue(as10[2]);
				String s3 = as10[3];
				StringBuffer stringbuffer = new StringBuffer();
				// The text is joined back from entry 4 onward, with its commas restored, because
				// split broke the text at every comma. Entry 1 is skipped.
				for(int j3 = 4; j3 < as10.length; j3++)
				{
					stringbuffer.append(as10[j3]);
					if(j3 != as10.length - 1)
						stringbuffer.append(",");
				}

				String s4 = expandText(stringbuffer.toString());
				GameState.showDialog(GameState.findUnitId(s2), 0, (byte)l2, s3, s4, false);
				reset();
			} else
			if(s.equals("showBattleText"))
			{
				String as11[] = tokenize(tokenize(as[0], " ")[1], ",");
				String s5 = as11[0];
				int i3 = getIntValue(as11[2]);
				String s6 = as11[3];
				StringBuffer stringbuffer1 = new StringBuffer();
				for(int l3 = 4; l3 < as11.length; l3++)
				{
					stringbuffer1.append(as11[l3]);
					if(l3 != as11.length - 1)
						stringbuffer1.append(",");
				}

				String s7 = expandText(stringbuffer1.toString());
				GameState.showDialog(GameState.findUnitId(s5), 0, (byte)i3, s6, s7, true);
			} else
			if(s.equals("showChoice"))
			{
				String as12[] = tokenize(tokenize(as[0], " ")[1], ",");
				boolean flag2 = parseBool(as12[0]);
				expandText(as12[1]);
				String as13[] = new String[as12.length - 2];
				for(int i4 = 0; i4 < as13.length; i4++)
					as13[i4] = as12[i4 + 2];

				GameState.showChoice(as13, flag2);
				reset();
			} else
			if(s.equals("setScene"))
			{
				String as14[] = tokenize(tokenize(as[0], " ")[1], ",");
				int j3 = getIntValue(as14[0]);
				int i5 = getIntValue(as14[1]);
				int k5 = getIntValue(as14[2]);
				int l5 = NpcSprite.parseDirection(as14[3]);
				boolean flag8 = parseBool(as14[4]);
				// These values are kept in static fields shared by all scripts and are used when a
				// later "complete" runs.
				sceneId = j3;
				sceneArg1 = i5;
				sceneArg2 = k5;
				sceneDir = l5;
				sceneSet = true;
				sceneFlag = flag8;
				reset();
			} else
			if(s.equals("setCamera"))
			{
				GameState.cameraFixed = false;
				String as15[] = tokenize(tokenize(as[0], " ")[1], ",");
				// With one argument the camera follows that sprite through playerIndex. With two
				// arguments the camera is fixed at those coordinates.
				if(as15.length == 1)
					GameState.playerIndex = (byte)getIntValue(as15[0]);
				else
				{
					int x = getIntValue(as15[0]);
					int y = getIntValue(as15[1]);
					GameState.cameraX = x;
					GameState.cameraY = y;
					GameState.cameraFixed = true;
				}
				GameState.camera.setListener(this, as[2]);
				Screen.redraw = true;
				reset();
				return;
			} else
			if(s.equals("gameOver"))
				GameState.gameOver();
			else
			if(s.equals("setTeam"))
			{
				String as16[] = tokenize(tokenize(as[0], " ")[1], ",");
				byte abyte1[] = new byte[as16.length];
				for(int k4 = 0; k4 < abyte1.length; k4++)
					abyte1[k4] = (byte)getIntValue(as16[k4]);

				GameState.team = abyte1;
				GameState.teamIndex = 0;
				// The first listed id becomes the controlled sprite.
				GameState.playerIndex = abyte1[0];
			} else
			if(s.equals("initEmy"))
			{
				String as17[] = tokenize(tokenize(as[0], " ")[1], ",");
				int k5 = getIntValue(as17[0]);
				GameState.initEnemies(k5);
			} else
			if(s.equals("setBattle"))
			{
				String as18[] = tokenize(tokenize(as[0], " ")[1], ",");
				boolean flag5 = parseBool(as18[0]);
				boolean flag9 = parseBool(as18[1]);
				// The text "null" stores -1 as the story id.
				if(as18[2].equals("null"))
					Battle.storyId = -1;
				else
					Battle.storyId = (byte)getIntValue(as18[2]);
				GameState.startBattle(flag5, flag9);
				reset();
			} else
			if(s.equals("breakBattle"))
			{
				breakBattlePending = true;
				Battle.nextScreen = 1;
			} else
			if(s.equals("addLog"))
			{
				String as19[] = tokenize(as[0], " ");
				GameScreen.shopIndex = (short)getIntValue(as19[1]);
			} else
			if(s.equals("delLog"))
			{
				tokenize(as[0], " ");
			} else
			if(s.equals("changeSkill"))
			{
				String as21[] = tokenize(tokenize(as[0], " ")[1], ",");
				as21[0].equals("true");
				int heroId = getIntValue(as21[1]);
				int skillId = getIntValue(as21[2]);
				GameState.learnSkill(GameState.heroes[heroId], skillId);
			} else
			if(s.equals("changeEquip"))
			{
				String as22[] = tokenize(tokenize(as[0], " ")[1], ",");
				if(as22[0].equals("add"))
				{
					int k6 = getIntValue(as22[1]);
					getIntValue(as22[2]);
					GameState.addEquip(k6);
				}
			} else
			if(s.equals("changeItem"))
			{
				String as23[] = tokenize(tokenize(as[0], " ")[1], ",");
				if(as23[0].equals("add"))
				{
					int itemId = getIntValue(as23[1]);
					int count = getIntValue(as23[2]);
					GameState.addItem(itemId, count);
				}
			} else
			if(s.equals("changeExp"))
			{
				String as24[] = tokenize(tokenize(as[0], " ")[1], ",");
				if(as24[0].equals("add"))
				{
					int heroId = getIntValue(as24[1]);
					int amount = getIntValue(as24[2]);
					Character character = GameState.heroes[heroId];
					character.exp += amount;
				}
			} else
			if(s.equals("changeMoney"))
			{
				String as25[] = tokenize(tokenize(as[0], " ")[1], ",");
				boolean add = as25[0].equals("add");
				int amount = getIntValue(as25[1]);
				GameState.addMoney(!add ? -amount : amount);
			} else
			if(s.equals("showEffect"))
			{
				String as26[] = tokenize(tokenize(as[0], " ")[1], ",");
				int k7 = getIntValue(as26[0]);
				int j10 = getIntValue(as26[1]) + Screen.tileSize / 2;
				int i11 = getIntValue(as26[2]) - Screen.tileSize / 2;
				int l11 = getIntValue(as26[3]);
				// x is moved right and y up by half a tile. The last argument is the y after that
				// shift plus 40, and a nonzero fourth value becomes 1.
				boolean flag10 = l11 != 0;
				int l12 = i11 + 40;
				EffectQueue.addEffect(j10, i11, k7, flag10 ? 1 : 0, l12);
			} else
			if(s.equals("random"))
			{
				String args[] = tokenize(tokenize(as[0], " ")[1], ",");
				int low = getIntValue(args[1]);
				int high = getIntValue(args[2]);
				int value = low;
				// Equal bounds give low. Otherwise the bounds are swapped if needed and the value
				// lies in [low, high). For 1 and 4: nextInt()>>>1 is non-negative, % 3 gives 0 to
				// 2, and adding 1 gives 1 to 3.
				if(low != high)
				{
					if(low > high)
					{
						low = high;
						high = value;
					}
					value = (GameState.random.nextInt() >>> 1) % (high - low) + low;
				}
				setVariable(args[0], String.valueOf(value));
			} else
			if(s.equals("aside"))
			{
				int i8 = as[0].indexOf(" ");
				String s9 = as[0].substring(i8, as[0].length());
				s9 = s9.trim();
				s9 = expandText(s9);
				String s10[] = GameScreen.wrapText(s9, 8);
				GameScreen.showPopup(s10);
			} else
			if(s.equals("changeSpeed"))
			{
				String args[] = tokenize(tokenize(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				int speed = getIntValue(args[1]);
				GameState.sprites[spriteId].setSpeed(speed);
			} else
			if(s.equals("changeFrequency"))
			{
				String args[] = tokenize(tokenize(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				int speed = getIntValue(args[1]);
				GameState.sprites[spriteId].setSpeed(speed);
			} else
			if(s.equals("buyEquip"))
			{
				String as30[] = tokenize(tokenize(as[0], " ")[1], ",");
				byte abyte2[] = new byte[as30.length];
				for(int j8 = 0; j8 < as30.length; j8++)
					abyte2[j8] = (byte)getIntValue(as30[j8]);
				GameScreen.instance.setShopStock(abyte2);
				GameScreen.setScreen((byte)36);
				GameScreen.instance.cursor = 0;
				reset();
			} else
			if(s.equals("buyItem"))
			{
				String as31[] = tokenize(tokenize(as[0], " ")[1], ",");
				byte abyte3[] = new byte[as31.length];
				for(int i10 = 0; i10 < as31.length; i10++)
					abyte3[i10] = (byte)getIntValue(as31[i10]);

				GameScreen.instance.setSellStock(abyte3);
				GameScreen.setScreen((byte)38);
				GameScreen.instance.cursor = 0;
				reset();
			} else
			if(s.equals("sellItem"))
			{
				GameScreen.setScreen((byte)34);
				GameScreen.instance.cursor = 0;
				reset();
			} else
			if(s.equals("rest"))
			{
			} else
			if(s.equals("save"))
				GameScreen.setScreen((byte)11);
			else
			if(s.equals("action"))
			{
			} else
			if(s.equals("changeLevel"))
			{
				String as32[] = tokenize(tokenize(as[0], " ")[1], ",");
				int heroId = getIntValue(as32[0]);
				int level = getIntValue(as32[1]);
				GameState.heroes[heroId].level = (byte)level;
			} else
			if(s.equals("changeBGM"))
			{
				String as33[] = tokenize(tokenize(as[0], " ")[1], ",");
				int trackId = getIntValue(as33[0]);
				int loopCount = getIntValue(as33[1]);
				// A loop count of 0 releases the music player instead of playing.
				if(loopCount == 0)
					MusicPlayer.release();
				else
					MusicPlayer.play(trackId, loopCount);
			} else
			if(s.equals("randomEquip") || s.equals("randomItem"))
			{
			} else
			if(s.equals("showGame"))
			{
				boolean flag7 = parseBool(tokenize(as[0], " ")[1]);
				GameState.showGame = flag7;
			} else
			if(s.equals("screenFlash"))
			{
				boolean flag11 = parseBool(tokenize(as[0], " ")[1]);
				GameState.screenFlash = flag11;
			} else
			if(s.equals("setStatus"))
			{
				String args[] = tokenize(tokenize(as[0], " ")[1], ",");
				int spriteId = getIntValue(args[0]);
				byte action = (byte)getIntValue(args[1]);
				GameState.sprites[spriteId].setAction(action);
			} else
			if(s.equals("stopBomb"))
			{
				boolean flag12 = parseBool(tokenize(as[0], " ")[1]);
				GameState.stopBomb = flag12;
			} else
			if(s.equals("screenWhite"))
			{
				String as35[] = tokenize(tokenize(as[0], " ")[1], ",");
				int frames = getIntValue(as35[0]);
				int red = getIntValue(as35[1]);
				// A nonzero second argument gives a red flash, and zero gives white.
				int rgb = red != 0 ? 0xff0000 : 0xffffff;
				GameState.flashScreen(frames, rgb);
			} else
			if(s.equals("setPricePro"))
			{
				String as36[] = tokenize(as[0], " ");
				GameScreen.priceScale = getIntValue(as36[1]);
			} else
			if(s.equals("setDecorationsStatus"))
			{
				String as37[] = tokenize(tokenize(as[0], " ")[1], ",");
				int decoration = getIntValue(as37[0]);
				byte status = (byte)getIntValue(as37[1]);
				if(Screen.decorations != null)
					Screen.decorations[decoration][3] = status;
			} else
			if(s.equals("screenShake"))
			{
				String as38[] = tokenize(as[0], " ");
				waitFrames = GameState.shakeTime = getIntValue(as38[1]);
			} else
			if(s.equals("stopBattle"))
			{
				String as39[] = tokenize(as[0], " ");
				Battle.storyMode = parseBool(as39[1]);
			} else
			if(s.equals("fullHp"))
				GameState.refreshAll();
			else
			if(s.equals("changeSword"))
			{
				// The condition reads as first byte != 1 OR (third byte neither 5 nor 6). In that
				// case row 0 is replaced with {1, 0, 5}. Stats are rebuilt either way.
				if(GameState.heroes[0].attributeTable[0][0] != 1 || GameState.heroes[0].attributeTable[0][2] != 5 && GameState.heroes[0].attributeTable[0][2] != 6)
				{
					byte abyte0[] = {
						1, 0, 5
					};
					GameState.heroes[0].attributeTable[0] = abyte0;
				}
				GameState.heroes[0].initStats();
			}
			// Commands that finish at once mark themselves "end" here, which moves their blocks
			// forward.
			advance(as[2]);
		}
	}
	private void setVariable(String s, String s1)
	{
		String as[] = parseArrayRef(s);
		// The value is evaluated before the target is checked. An "event[n]" target stores it cast
		// to short, "temp" evaluates it again, and other names are ignored.
		int i = evalInt(s1);
		if(as != null)
		{
			String s2 = as[0];
			int j = getIntValue(as[1]);
			if(s2.equals("event"))
				GameData.eventFlags[j] = (short)i;
			else
			{
						System.out.println((new StringBuffer("set array value error !!!    ")).append(s2).toString());
			}
		} else
		if(s.equals("temp"))
			GameData.temp = evalInt(s1);
		else
		if(!s.equals("cd") && !s.equals("ef") && !s.equals("gh") && !s.equals("ij") && !s.equals("kl"));
	}
	/**
	 * "name[index]" gives {name, index}, and a string without '[' gives null. A ']' must follow
	 * the '['.
	 */
	public static String[] parseArrayRef(String s)
	{
		String as[] = null;
		int i = s.indexOf("[");
		if(i != -1)
		{
			as = new String[2];
			as[0] = s.substring(0, i);
			as[1] = s.substring(i + 1, s.indexOf("]"));
		}
		return as;
	}
	public static String[] split(String s, String s1)
	{
		boolean flag = false;
		Vector vector = new Vector();
		int i = 0;
		do
		{
			if(flag)
				break;
			int j = s.indexOf(s1, i);
			if(j == -1)
			{
				j = s.length();
				flag = true;
			}
			// A '\r' just before the delimiter or the end is cut off. Pieces are trimmed and empty
			// ones dropped, so "a,,b\r" gives two entries, and positional arguments after an empty
			// entry move one place left.
			int k = j > 0 ? s.charAt(j - 1) != '\r' ? j : j - 1 : j;
			String s2 = s.substring(i, k).trim();
			if(!s2.equals(""))
				vector.addElement(s2);
			i = j + 1;
		} while(true);
		String as[] = new String[vector.size()];
		vector.copyInto(as);
		return as;
	}

	/**
	 * Scratch flags for the recursive evaluators. Each call saves its flag into a local before
	 * recursing, and both evaluators are static synchronized on the class.
	 */
	private static boolean negateCond;
	private static boolean negateExpr;
	public int eventId; // set by script
	String commandNames[] = {
		"scene", "endScene", "npc", "endNpc", "battle", "endBattle", "event", "endEvent", "showBattleText",
		"showText", "showChoice", "buy", "sell", "setCamera", "setScene", "setBattle", "breakBattle", "setTeam",
		"initEmy", "changeItem", "changeMoney", "changeExp", "changeSkill", "changeBomb", "changeHeader", "addEff",
		"timerOn", "timerOff", "random", "npcAppear", "npcDisappear", "move", "stop", "setDir", "setFace", "wait",
		"debug", "complete", "if", "else", "endIf", "sync", "endSync", "loop", "endLoop", "{", "}", "ctrl",
		"showAction", "screenFlash", "aside", "set", "screenShake", "setStatus"
	};
	/**
	 * The root block: sequential, with an empty path, built by the constructor.
	 */
	private Vector commands;
	private int areaType; // 0: map, 1: npc, 2: default ,3: next map
	/**
	 * The rectangle for area triggers, set by parseCondition.
	 */
	private int area[];
	boolean triggered; //碰撞事件触发
	public boolean keyOk; //按ok键触发
	public String eventName; // set by script
	/**
	 * Marks the command at path s as finished, starting from the root block.
	 */
	public final void advance(String s)
	{
		setFinalFrame(commands, s);
	}
	public final void update()
	{
		// Once this event's flag is nonzero, the event no longer runs.
		if(eventId >= 0 && GameData.eventFlags[eventId] != 0)
			return;
		if(!triggered && GameData.controlEnabled)
		{
			int i = GameState.sprites[GameState.playerIndex].tileX + 0;
			int j = GameState.sprites[GameState.playerIndex].tileY + 0;
			// Trigger tests run only when the player's pos equals tileX and tileY+1.
			if(GameState.sprites[GameState.playerIndex].posX == i && GameState.sprites[GameState.playerIndex].posY == j + 1)
			{
				// For sprite, next-area and OK-key triggers, the probe point is moved by an offset
				// chosen by facing; for example, facing 0 gives (+8, -24).
				if(areaType == 1 ||
				 areaType == 3 || keyOk)
				{
					switch(GameState.sprites[GameState.playerIndex].facing)
					{
					case 0:
						i += 8;
						j -= 24;
						break;

					case 1:
						i += 24;
						j -= 8;
						break;

					case 2:
						i += 8;
						j += 8;
						break;

					case 3:
						i -= 8;
						j -= 8;
						break;
					}
				}
				switch(areaType)
				{
				default:
					break;

				case 2:
					triggered = true;
					break;

				case 1:
					// The event fires on OK when the probe point meets a visible listed sprite's
					// 17x16 box, which sits tileSize above its position; the first match stops the
					// search.
					if(sprite_id != null && GameScreen.okPressed)
					{
						for(int k = 0; k < sprite_id.length; k++)
						{
							if(!GameState.sprites[sprite_id[k]].visible || !Geometry.intersects(i, j, 0, 0, GameState.sprites[sprite_id[k]].posX, GameState.sprites[sprite_id[k]].posY - Screen.tileSize, 17, 16))
								continue;
							if(SpriteTable.typeIds[GameState.sprites[sprite_id[k]].spriteType] == 35)
								GameState.sprites[sprite_id[k]].setAction(7);
							GameState.pauseMusic();
							GameState.musicOn = false;
							triggered = true;
							break;
						}

					}
					break;
				case 3:
				case 0:
					// after a trigger the player has to leave the area before it can fire again
					if(wasInArea)
					{
						// wasInArea starts true, so a player who begins inside the area must leave
						// it once before it fires. OK-key area triggers do not set wasInArea.
						if(!Geometry.intersects(i, j, 0, 0, area[0], area[1], area[2], area[3]))
							wasInArea = false;
					} else
					if(Geometry.intersects(i, j, 0, 0, area[0], area[1], area[2], area[3]))
						if(!keyOk)
						{
							wasInArea = true;
							triggered = true;
							GameState.pauseMusic();
							GameState.musicOn = false;
						} else
						if(GameScreen.okPressed)
						{
							triggered = true;
							GameState.pauseMusic();
							GameState.musicOn = false;
						}
					break;
				}
			}
		}
		if(triggered)
		{
			// The tree runs each frame while the event is triggered. When the root ends, the tree
			// is reset only if the event flag is still 0, so an uncompleted event can fire again.
			runBlock(commands);
			if(((String)commands.elementAt(1)).equals("end"))
			{
				triggered = false;
				if(eventId < 0 || GameData.eventFlags[eventId] == 0)
					resetBlock(commands);
			}
		}
	}
	/**
	 * Runs one step of the script before reporting whether the root has ended.
	 */
	public final boolean isFinished()
	{
		runBlock(commands);
		return ((String)commands.elementAt(1)).equals("end");
	}
	public static String[] tokenize(String s, String s1)
	{
		return split(s, s1);
	}
    /**
     * These constants match the areaType values, the block types in element 0 and the state
     * strings in element 1.
     */
    public static final int TRIGGER_SPRITE = 1;
    public static final int TRIGGER_ALWAYS = 2;
    static final String LOOP = "loop";
    public static final int TRIGGER_NEXT_AREA = 3;
    static final int BLOCK_SEQUENTIAL = 1;
    static final int BLOCK_PARALLEL = 0;
    public static final int TRIGGER_NONE = -1;
    public static final int TRIGGER_AREA = 0;
    static final String IF = "if";
    static final String ELSE = "else";
    static final String END_IF = "endIf";
    static final String SYNC = "sync";
    static final String END_SYNC = "endSync";
    static final String END_LOOP = "endLoop";
    static final String READY = "ready";
    static final String GO = "go";
    static final String END = "end";
    /**
     * Set by "wait" and "screenShake"; it is static, so all scripts share it.
     */
    static int waitFrames;
    static int sceneId;
    static int sceneArg1;
    static int sceneArg2;
    static int sceneDir;
    /**
     * Starts true, so an area trigger cannot fire until the player has been outside the area.
     */
    boolean wasInArea = true;
    static boolean sceneFlag;
    static boolean sceneSet;
    /**
     * Set by "breakBattle" and cleared by "complete".
     */
    static boolean breakBattlePending;
}
