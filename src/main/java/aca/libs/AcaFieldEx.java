/*
 * Describes a table field and maps column type names to field types. Type.parse reduces a declared
 * column type to one of five constants, getName folds all eleven constants into five type names,
 * and the date constants carry an input pattern plus, for the compact forms, a dashed output
 * pattern.
 */
package aca.libs;

public interface AcaFieldEx
{
	public enum Type
	{
		TEXT("", ""),
		INTEGER("", ""),
		FLOAT("", ""),
		REAL("", ""),
		DOUBLE("", ""),
		DATE("yyyy-MM-dd", ""),
		DATETIME("yyyy-MM-dd HH:mm:ss", ""),
		DATE_DDMMAAAA("ddMMyyyy", "yyyy-MM-dd"),
		DATE_AAAAMMDD("yyyyMMdd", "yyyy-MM-dd"),
		DATETIME_DDMMAAAA("ddMMyyyyHHmmss", "yyyy-MM-dd HH:mm:ss"),
		DATETIME_AAAAMMDD("yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
		
		
		private final String _strInFormat;
		private final String _strOutFormat;
		
		private Type(String inFormat, String outFormat)
		{
			_strInFormat = inFormat;
			_strOutFormat = outFormat;
		}
		
		@Override
		public String toString()
		{
			return getName();
		}
		
		public String getInFormat()
		{
			return _strInFormat;
		}
		
		public String getOutFormat()
		{
			return _strOutFormat;
		}
		
		/**
		 * FLOAT, DOUBLE and REAL all give "REAL", and every DATETIME constant gives "DATETIME".
		 * Because toString returns this value, Type.valueOf(FLOAT.toString()) yields REAL.
		 */
		public String getName()
		{
			if (this==TEXT)
			{
				return "TEXT";
			}
			else if ((this==FLOAT) || (this==DOUBLE) || (this==REAL))
			{
				return "REAL";
			}
			else if (this==INTEGER)
			{
				return "INTEGER";
			}
			else 
			{
				if (name().indexOf("DATETIME_")==0 || name().indexOf("DATETIME")==0)
				{
					return "DATETIME";
				}
				else
				{
					return "DATE";
				}
			}
		}
	
		/**
		 * The first matching substring wins: "VARCHAR(20)" gives TEXT, "DOUBLE PRECISION" gives
		 * REAL, and an unmatched type such as "NUMERIC" falls through to DATE. A null argument
		 * throws at toUpperCase.
		 */
		public static Type parse(String sqliteTime)
		{
			sqliteTime = sqliteTime.toUpperCase();
			if (sqliteTime.indexOf("INT")!=-1)
			{
				return INTEGER;
			}
			else if ((sqliteTime.indexOf("TEXT")!=-1) ||
					(sqliteTime.indexOf("CLOB")!=-1) ||
					(sqliteTime.indexOf("CHAR")!=-1) ||
					(sqliteTime.indexOf("BLOB")!=-1))
			{
				return TEXT;
			}
			else if ((sqliteTime.indexOf("REAL")!=-1) ||
					 (sqliteTime.indexOf("FLOA")!=-1) ||
					 (sqliteTime.indexOf("DOUB")!=-1))
			{
				return REAL;
			}
			else if (sqliteTime.indexOf("DATETIME")!=-1)
			{
				return DATETIME;
			}
			else
			{
				return DATE;
			}
		}
	}
	
	public String getName();
	public Type getType();
	public boolean isPk();
	public boolean isNotNull();
	public String getDefaultValue();
	public boolean isImport();
}
