/*
 * Column names and SQL type clauses for the STATS and EVENTS tables; each *_OPT constant holds the
 * type for the column named by the constant before it. DBStatsAdapter uses these pairs to build
 * both CREATE statements and to name columns in its inserts and queries.
 */
package com.bd.android.shared.stats;

/*
 * STATS and EVENTS tables
 *
 */

public final class DBDefinesTables {

	public static final class StatsTable {

		public static final String TABLE_NAME = "STATS";

		// Fields
		public static final String ID = "_id";
		public static final String ID_OPT = "integer primary key autoincrement";

		public static final String DATA = "DATA";
		public static final String DATA_OPT = "text";

		public static final String TYPE = "TYPE";
		public static final String TYPE_OPT = "integer";

		public static final String TIME = "TIME";
		public static final String TIME_OPT = "integer";

	}

	public static final class EventsTable {

		public static final String TABLE_NAME = "EVENTS";

		// Fields
		public static final String ID = "_id";
		public static final String ID_OPT = "integer primary key autoincrement";

		public static final String DATA = "DATA";
		public static final String DATA_OPT = "text";

		/**
		 * The TIME constant names a column called TIMESTAMP here, stored as text, while
		 * StatsTable.TIME is an integer column.
		 */
		public static final String TIME = "TIMESTAMP";
		public static final String TIME_OPT = "text";

		public static final String TYPE = "TYPE";
		public static final String TYPE_OPT = "integer";
	}

}
