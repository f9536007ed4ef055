package myservice.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

// This class manages a second database opened from a given path
public class SourceDatabase {
	private static SQLiteDatabase database;
	
	// Open the connection to the database passed as a parameter
	public static boolean openConnection(String databasePath) {
		try {
			Log.i("MYSERVICE", "Connecting to the source database '" + databasePath + "'..."); 
			database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
		} catch(Exception e) {
			Log.e("MYSERVICE", e.getMessage());
			return false;
		}
		return true;
	}
	
	// Close the connection
	public static void closeConnection() {
		try {
			Log.i("MYSERVICE", "Closing the source database connection...");
			database.close();
		} catch(Exception e) {
			Log.e("MYSERVICE", e.getMessage());
		}
	}
	
	// Execute a SQL update statement
    public static void execSQL(String sql) {
    	Log.d("MYSERVICE","SOURCE DATABASE: " + sql);
        database.execSQL(sql);
    }

    // Execute a select cursor
    public static Cursor select(String sql) {
    	Log.d("MYSERVICE","SOURCE DATABASE: " + sql);
        return database.rawQuery(sql,null);
    }
}
