package com.alreto.fibasketblog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Helper del database 
 *
 * Serve per aprire un database, crearlo se ancora non esiste e gestirne le versioni
 */
public class DbHelper extends SQLiteOpenHelper{
	
	// Se si cambia lo schema del database allora è necessario incrementare la versione del DB
	public static final int DB_VERSION = 2;
	/**
	 * DbManager.deleteDB deletes the database file by this same name, so renaming it changes which
	 * file that method removes.
	 */
	public static final String DB_NAME = "News_database";
	
	/**
	 * The leading spaces matter, because these type strings are appended straight after the column
	 * names.
	 */
	private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

	// Stringa SQL di creazione della tabella
	private static final String SQL_CREATE_TABLE =
			"CREATE TABLE " + DbContract.TableNewsStored.TABLE_NAME + " (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					DbContract.TableNewsStored.COLUMN_ID + INT_TYPE + COMMA_SEP +
					DbContract.TableNewsStored.COLUMN_TITLE + TEXT_TYPE + COMMA_SEP +
					DbContract.TableNewsStored.COLUMN_CATEGORY + TEXT_TYPE + COMMA_SEP +
					DbContract.TableNewsStored.COLUMN_PHOTO + TEXT_TYPE + COMMA_SEP +
					DbContract.TableNewsStored.COLUMN_DATE + INT_TYPE + COMMA_SEP +
                    DbContract.TableNewsStored.COLUMN_URL + TEXT_TYPE + 
                   " )";
	
	// Stringa SQL di eliminazione della tabella
	private static final String SQL_DELETE_TABLE =
			"DROP TABLE IF EXISTS " + DbContract.TableNewsStored.TABLE_NAME;

	
	// Istanza unica
	private static DbHelper mInstance = null;
	

	/**
	 * The null factory makes queries return standard cursors.
	 */
	private DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public static DbHelper getInstance(Context ctx) {
		// Utilizzando l'application context verrà fatto in modo che l'istanza del 
		// DbHelper sopravviva durante la vita dell'applicazione
	    if (mInstance == null) {
	      // After the first call, ctx is ignored and every caller gets this same instance.
	      mInstance = new DbHelper(ctx.getApplicationContext());
	    }
	    return mInstance;
	}
	
	// Questo metodo verrà chiamato una sola volta alla prima creazione del database
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE);

	}
	
	// Aggiornamenti e downgrade di versione non modificano il database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    /**
     * This empty override replaces SQLiteOpenHelper's default, which throws on downgrade. As a
     * result, an older build can open a newer database file unchanged.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
