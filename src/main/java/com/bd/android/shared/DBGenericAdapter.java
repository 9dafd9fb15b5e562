package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** 
 * The DBGenericAdapter extend SQLiteOpenHelper, provide method to execute a query command,
 * for insert and update data, delete rows or table and create a table or take the query to create it.
 * <br>The database file name is given by the application in the constructor,
 * together with an interface for the listeners callback.
 */
public class DBGenericAdapter extends SQLiteOpenHelper {
	private DBObserver dbObserver = null;
	private static final String TAG = DBGenericAdapter.class.getSimpleName();


    /**Interface used to get the callback when database table is created or is upgraded.
     */
    public interface DBObserver {
        void onCreate(SQLiteDatabase db);
        void onUpgrade(SQLiteDatabase db, int oldVersion,   int newVersion);
    }
    
    /**
     * Instantiates a new data base adapter and create the instance of the database.
     * 
     * @param context the application context
     * @param databaseName the name of the database file
     * @param databaseVersion the database version
     * @param observer the Interface for the database callbacks
     */	
	public DBGenericAdapter(Context context, String databaseName, int databaseVersion, DBObserver observer) {
		
		// A null cursor factory means the default cursors are used. Creating and upgrading the
		// schema is handed to the observer.
		super(context, databaseName, null, databaseVersion);
		dbObserver = observer;
	}
		      
      
    @Override
	public void onCreate(SQLiteDatabase db) {

    	if(dbObserver != null){
    		dbObserver.onCreate(db);
    	}
	}
	
    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	if(dbObserver != null){
    		dbObserver.onUpgrade(db, oldVersion, newVersion);
    	}
	}
    
    /**
     * Write a line in a tabel and if is exist replace the line.
     * 
     * @param table the table name
     * @param values the row values
     */
	public void replace(String table, ContentValues values){
		
		SQLiteDatabase db = null;
		try{
			db = getWritableDatabase();
			// Each write runs in its own transaction; endTransaction without
			// setTransactionSuccessful rolls it back. Failures are swallowed, so callers cannot
			// tell that nothing was written.
			db.beginTransaction();
			db.replace(table, null, values);	
			db.setTransactionSuccessful();  
			
		}catch(SQLException e){
		}catch (IllegalStateException e1) {
		}finally{
			// db is non-null only if getWritableDatabase succeeded. If beginTransaction had
			// thrown, endTransaction would have no transaction to end.
			if(db != null)	db.endTransaction();
		}				
	}
	
	/**
	 * Update all the column in a table.
	 * 
	 * @param table the table name
	 * @param values the row values
	 */
	public void updateAll(String table, ContentValues values){
		SQLiteDatabase db = null;
		try{
			db = getWritableDatabase();
			
			db.beginTransaction();			
			db.update(table, values, null, null); //update all the row in table		
			db.setTransactionSuccessful(); 
			
		}catch(SQLException e){
		}catch (IllegalStateException e1) {
			BDLogging.Log_ERROR( "BDAndroidShared - "+TAG + " " + e1.toString());
		}finally{
			if(db != null)db.endTransaction();
		}	
    }
	
	/**
	 * Inserts a new row in a table.
	 * 
	 * @param table the table name
	 * @param values the row values
	 */
	public void insertRow(String table, ContentValues values){
		
		SQLiteDatabase db = null;
		try{
			
			db = getWritableDatabase();		
			db.beginTransaction();
			db.insertOrThrow(table, null, values);
			db.setTransactionSuccessful();
			
		}catch(SQLException e){
			
		}catch (IllegalStateException e1) {
		}finally{			
			if(db != null)db.endTransaction();
		}	
	}
	
	/**
	 * Inserts several rows.
     *
	 * @param table the table name
	 * @param values array of values to insert in the table (ContValues for every row)
	 */
	public void insertRows(String table, ArrayList<ContentValues> values){
	      
		SQLiteDatabase db = null;
		try{
			
			db = getWritableDatabase();		
			// All rows are inserted in one transaction, so one failed insert rolls back the whole
			// batch.
			db.beginTransaction();
			
			for(ContentValues value : values){
				
				db.insertOrThrow(table, null, value);		
			}
			db.setTransactionSuccessful();
			
		}catch(SQLException e){
			
		}catch (IllegalStateException e1) {
		}finally{			
			if(db != null)db.endTransaction();
		}	
	}
	
	/**
	 * Deletes the entire contents of a table
	 * 
	 * @param table the table name
	 */
	public void deleteTable(String table){
		
		SQLiteDatabase db = null;
		try{
			
			db = getWritableDatabase();				
			db.beginTransaction();	
			// A null where clause deletes every row but keeps the table.
			db.delete(table, null, null);
			db.setTransactionSuccessful();
			
		}catch(SQLiteException e){}		
		finally{			
			if(db != null)db.endTransaction();
		}	
	}
	
	/**
	 * Deletes portion of data from a table.
	 * 
	 * @param table the table name
	 * @param whereClause a string that defines the portion of table, without the "WHERE" keyword. Example: "name='xxx'"
	 */
	public void deleteRows(String table, String whereClause){
		
		SQLiteDatabase db = null;
		try{			
			db = getWritableDatabase();					
			db.beginTransaction();
			
			// whereClause goes into the SQL as written, with no arguments bound.
			db.delete(table, whereClause, null);
			db.setTransactionSuccessful();
			
		}catch(SQLiteException e){}		
		finally{			
			if(db != null) db.endTransaction();
		}	
	}
	
	/**
     * Executes the query and returns a portion of data from a table.
     * 
     * @param table the table name to compile the query against.
     * @param tableColumns a list of which columns to return. Passing null will return all columns
     * @param whereClause a string that defines the portion of table, without the "WHERE" keyword. Example: "name='xxx'"
     * @param whereArgs You may include ?s, which will be replaced by the values from whereArgs.
     * @param groupBy A filter declaring how to group rows, formatted as an SQL GROUP BY clause 
     * @param having A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause.
     * @param orderBy How to order the rows, formatted as an SQL ORDER BY clause
     * @return A Cursor object, which is positioned before the first entry, or null if the query failed.
     * 
     * @see Cursor
     */
	public Cursor execQuery(final String table, 
								final String[] tableColumns, 
								final String whereClause, 
								final String [] whereArgs,
								final String groupBy, 
								final String having, 
								final String orderBy){
		// Returns null on failure. A non-null cursor belongs to the caller, who must close it.
		Cursor cursor = null;
		try{
			
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.query(table, tableColumns, whereClause, whereArgs, groupBy, having, orderBy);    		
		}catch(SQLiteException e){
			
		}
		return cursor;
	}
	
	/**
	 * Executes the query and returns a portion of data from a table.
	 * 
	 * @param query the query string
	 * @param whereArgs You may include ?s, which will be replaced by the values from whereArgs. 
	 * 
	 * @return A Cursor object, which is positioned before the first entry, or null if the query failed.
	 */
	public Cursor execRawQuery(String query, String[] whereArgs){
		
		Cursor cursor = null;
		try{
			
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery(query, whereArgs);    		
		}catch(SQLiteException e){
			
		}
		return cursor;
	}
	/**
	 * Generate the Query for create a table
	 * 
	 * @param colls A ArrayList sequence of String with the columns name and type.
	 * <br>in the array, the first element must be the table name
	 * and in continuation the pairs "column name" and "column type". This parameter can be null.
	 * @return The SQL for create a table, or null if the parameter is null.
	 */
	public String generateSQLQueryCreateTable(ArrayList<String>colls){		
		// Needs the table name plus at least one name and type pair. ["t","id","INTEGER"] gives
		// "CREATE TABLE IF NOT EXISTS t ( id INTEGER);".
		if(colls != null && colls.size()>1){
			String createTableSQL = "CREATE TABLE IF NOT EXISTS " + colls.get(0) + " ( ";		
			// A trailing name that has no type is ignored.
			for (int index = 1; index < colls.size()-1; index+=2) {			
				if(index != 1)createTableSQL += " , ";			
				createTableSQL += colls.get(index) +" "+ colls.get(index+1);
			}
			createTableSQL += ");";	
			return createTableSQL;
		}else{
			return null;
		}
	}
	
}
