/*
 * Answers per-book lookups from a fixed table keyed by three-character book code. Each row of
 * books holds, by position, the code, short abbreviation, full title, a numeric string, testament
 * tag (OT, DC, NT or empty), book group and chapter count as a string; front and back matter rows
 * leave most of these empty. Every public method scans the rows in order, matches the code
 * ignoring case, reads one column from the first match, and returns a fixed default when no row
 * matches.
 */
package org.renvaren.app.lib.document;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * Holds only static members, and the table is only read, so callers use the lookups without
 * creating an instance.
 */
public class BookInfo {
	/**
	 * Rows are read by position, so a new row must keep all seven entries in the same order. Index
	 * 6 must be empty or a whole number, or Integer.parseInt in getChapterCount throws
	 * NumberFormatException. A lookup stops at the first row whose code matches, so a duplicated
	 * code hides the later row.
	 */
	private static final String[][] books = {
		// Frontmatter
		{"FRT", "", "", "1", "", "", ""},
		{"INT", "", "", "2", "", "", ""},
		
		// Old Testament
		{"GEN", "Gen", "Genesis", "11", "OT", "Pentateuch", "50"},
		{"EXO", "Exod", "Exodus", "12", "OT", "Pentateuch", "40"},
		{"LEV", "Lev", "Leviticus", "13", "OT", "Pentateuch", "27"},
		{"NUM", "Num", "Numbers", "14", "OT", "Pentateuch", "36"},
		{"DEU", "Deut", "Deuteronomy", "15", "OT", "Pentateuch", "34"},
		{"JOS", "Josh", "Joshua", "16", "OT", "Historical", "24"},
		{"JDG", "Judg", "Judges", "17", "OT", "Historical", "21"},
		{"RUT", "Ruth", "Ruth", "18", "OT", "Historical", "4"},
		{"1SA", "1Sam", "1 Samuel", "19", "OT", "Historical", "31"},
		{"2SA", "2Sam", "2 Samuel", "20", "OT", "Historical", "24"},
		{"1KI", "1Kgs", "1 Kings", "21", "OT", "Historical", "22"},
		{"2KI", "2Kgs", "2 Kings", "22", "OT", "Historical", "25"},
		{"1CH", "1Chr", "1 Chronicles", "23", "OT", "Historical", "29"},
		{"2CH", "2Chr", "2 Chronicles", "24", "OT", "Historical", "36"},
		{"EZR", "Ezra", "Ezra", "25", "OT", "Historical", "10"},
		{"NEH", "Neh", "Nehemiah", "26", "OT", "Historical", "13"},
		{"EST", "Esth", "Esther", "27", "OT", "Historical", "10"},
		{"JOB", "Job", "Job", "28", "OT", "PoetryWisdom", "42"},
		{"PSA", "Ps", "Psalms", "29", "OT", "PoetryWisdom", "150"},
		{"PRO", "Prov", "Proverbs", "30", "OT", "PoetryWisdom", "31"},
		{"ECC", "Eccl", "Ecclesiastes", "31", "OT", "PoetryWisdom", "12"},
		{"SNG", "Song", "Song of Songs", "32", "OT", "PoetryWisdom", "8"},
		{"ISA", "Isa", "Isaiah", "33", "OT", "MajorProphet", "66"},
		{"JER", "Jer", "Jeremiah", "34", "OT", "MajorProphet", "52"},
		{"LAM", "Lam", "Lamentations", "35", "OT", "MajorProphet", "5"},
		{"EZK", "Ezek", "Ezekiel", "36", "OT", "MajorProphet", "48"},
		{"DAN", "Dan", "Daniel", "37", "OT", "MajorProphet", "12"},
		{"HOS", "Hos", "Hosea", "38", "OT", "MinorProphet", "14"},
		{"JOL", "Joel", "Joel", "39", "OT", "MinorProphet", "3"},
		{"AMO", "Amos", "Amos", "40", "OT", "MinorProphet", "9"},
		{"OBA", "Obad", "Obadiah", "41", "OT", "MinorProphet", "1"},
		{"JON", "Jonah", "Jonah", "42", "OT", "MinorProphet", "4"},
		{"MIC", "Mic", "Micah", "43", "OT", "MinorProphet", "7"},
		{"NAM", "Nah", "Nahum", "44", "OT", "MinorProphet", "3"},
		{"HAB", "Hab", "Habbakuk", "45", "OT", "MinorProphet", "3"},
		{"ZEP", "Zeph", "Zephaniah", "46", "OT", "MinorProphet", "3"},
		{"HAG", "Hag", "Haggai", "47", "OT", "MinorProphet", "2"},
		{"ZEC", "Zech", "Zechariah", "48", "OT", "MinorProphet", "14"},
		{"MAL", "Mal", "Malachi", "49", "OT", "MinorProphet", "4"},

		// Old Testament Deuterocanonicals
		{"TOB", "Tob", "Tobit", "80", "DC", "Deuterocanonical", "14"},
		{"JDT", "Jdt", "Judith", "81", "DC", "Deuterocanonical", "16"},
		{"ESG", "EsthGr", "Greek Esther", "82", "DC", "Deuterocanonical", "16"},
		{"WIS", "Wis", "Wisdom", "83", "DC", "Deuterocanonical", "19"},
		{"SIR", "Sir", "Sirach", "84", "DC", "Deuterocanonical", "51"},
		{"BAR", "Bar", "Baruch", "85", "DC", "Deuterocanonical", "6"},
		{"LJE", "EpJer", "Letter of Jeremiah", "86", "DC", "Deuterocanonical", "1"},
		{"S3Y", "PsAzar", "Prayer of Azariah", "87", "DC", "Deuterocanonical", "1"},
		{"SUS", "Sus", "Susanna", "88", "DC", "Deuterocanonical", "1"},
		{"BEL", "Bel", "Bel and the Dragon", "89", "DC", "Deuterocanonical", "1"},
		{"1MA", "1Macc", "1 Maccabees", "90", "DC", "Deuterocanonical", "16"},
		{"2MA", "2Macc", "2 Maccabees", "91", "DC", "Deuterocanonical", "15"},
		{"1ES", "1Esd", "1 Esdras", "92", "DC", "Deuterocanonical", "9"},
		{"MAN", "PrMan", "Prayer of Manasseh", "93", "DC", "Deuterocanonical", "1"},
		{"PS2", "AddPs", "Psalm 151", "94", "DC", "Deuterocanonical", "1"},
		{"3MA", "3Macc", "3 Maccabees", "95", "DC", "Deuterocanonical", "7"},
		{"2ES", "2Esd", "2 Esdras", "96", "DC", "Deuterocanonical", "16"},
		{"4MA", "4Macc", "4 Maccabees", "97", "DC", "Deuterocanonical", "18"},

		// New Testament
		{"MAT", "Matt", "Matthew", "140", "NT", "Gospel", "28"},
		{"MRK", "Mark", "Mark", "141", "NT", "Gospel", "16"},
		{"LUK", "Luke", "Luke", "142", "NT", "Gospel", "24"},
		{"JHN", "John", "John", "143", "NT", "Gospel", "21"},
		{"ACT", "Acts", "Acts", "144", "NT", "Acts", "28"},
		{"ROM", "Rom", "Romans", "145", "NT", "PaulineEpistle", "16"},
		{"1CO", "1Cor", "1 Corinthians", "146", "NT", "PaulineEpistle", "16"},
		{"2CO", "2Cor", "2 Corinthians", "147", "NT", "PaulineEpistle", "13"},
		{"GAL", "Gal", "Galatians", "148", "NT", "PaulineEpistle", "6"},
		{"EPH", "Eph", "Ephesians", "149", "NT", "PaulineEpistle", "6"},
		{"PHP", "Phil", "Philippians", "150", "NT", "PaulineEpistle", "4"},
		{"COL", "Col", "Colossians", "151", "NT", "PaulineEpistle", "4"},
		{"1TH", "1Thess", "1 Thessalonians", "152", "NT", "PaulineEpistle", "5"},
		{"2TH", "2Thess", "2 Thessalonians", "153", "NT", "PaulineEpistle", "3"},
		{"1TI", "1Tim", "1 Timothy", "154", "NT", "PaulineEpistle", "6"},
		{"2TI", "2Tim", "2 Timothy", "155", "NT", "PaulineEpistle", "4"},
		{"TIT", "Titus", "Titus", "156", "NT", "PaulineEpistle", "3"},
		{"PHM", "Phlm", "Philemon", "157", "NT", "PaulineEpistle", "1"},
		{"HEB", "Heb", "Hebrews", "158", "NT", "GeneralEpistle", "13"},
		{"JAS", "Jas", "James", "159", "NT", "GeneralEpistle", "5"},
		{"1PE", "1Pet", "1 Peter", "160", "NT", "GeneralEpistle", "5"},
		{"2PE", "2Pet", "2 Peter", "161", "NT", "GeneralEpistle", "3"},
		{"1JN", "1John", "1 John", "162", "NT", "GeneralEpistle", "5"},
		{"2JN", "2John", "2 John", "163", "NT", "GeneralEpistle", "1"},
		{"3JN", "3John", "3 John", "164", "NT", "GeneralEpistle", "1"},
		{"JUD", "Jude", "Jude", "165", "NT", "GeneralEpistle", "1"},
		{"REV", "Rev", "Revelation", "166", "NT", "Revelation", "22"},
		
		// Backmatter
		{"BAK", "", "Back Matter", "500", "", "", ""},
		{"CNC", "", "Concordance", "501", "", "", ""},
		{"GLO", "", "Glossary", "502", "", "", ""},
		{"TDX", "", "Topical Index", "503", "", "", ""},
		{"NDX", "", "Names Index", "504", "", "", ""},
	};

	/**
	 * given a book code, get the associated testament
	 */
	public static String getTestament(String id) {
		// Stays empty when no row matches, including for a null id, since equalsIgnoreCase(null)
		// returns false; front and back matter rows also give an empty testament.
		String retval = "";
		for (String[] book : books) {
			// Matching ignores case, so gen finds the GEN row.
			if (book[0].equalsIgnoreCase(id)) {
				retval = book[4];
				break;
			}
		}
		return retval;
	}

	/**
	 * given a book code, returns true if it's a new testament book
	 */
	public static boolean isNewTestament(String id) {
		// Compares against the exact upper-case tag, so unknown codes, front and back matter, and
		// OT or DC books all give false; for example MRK gives NT and true, while TOB gives DC and
		// false.
		return getTestament(id).equals("NT");
	}
	
	/**
	 * given a book code, get the associated book group
	 */
	public static String getBookGroup(String id) {
		// Returns the group column of the first matching row, such as Pentateuch for GEN; an
		// unmatched code gives an empty string.
		String retval = "";
		for (String[] book : books) {
			if (book[0].equalsIgnoreCase(id)) {
				retval = book[5];
				break;
			}
		}
		return retval;
	}

	/**
	 * given a book code, get the number of chapters in that book
	 */
	public static int getChapterCount(String id) {
		// Stays 0 both when no row matches and when the matched row has an empty count, as for FRT
		// or GLO, so callers cannot tell those cases apart; PSA gives 150.
		int retval = 0;
		for (String[] book : books) {
			if (book[0].equalsIgnoreCase(id)) {
				String value = book[6];
				if (StringUtils.isNotEmpty(value)) {
					retval = Integer.parseInt(value);
				}
				// The break sits outside the emptiness check, so a matched row with no count still
				// ends the scan.
				break;
			}
		}
		return retval;
	}
	
	/**
	 * given a book code, get the associated abbreviation
	 */
	public static String getAbbreviation(String id) {
		// Unlike the other lookups, a missing code yields null rather than an empty string, while
		// front and back matter rows yield an empty string.
		String retval = null;
		for (String[] book : books) {
			if (book[0].equalsIgnoreCase(id)) {
				retval = book[1];
				break;
			}
		}
		return retval;
	}
}
