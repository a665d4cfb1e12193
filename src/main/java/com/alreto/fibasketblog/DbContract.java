package com.alreto.fibasketblog;

import android.provider.BaseColumns;

/**
 * Contratto per il database da utilizzare
 * 
 * Definisce l'interrogazione e le stringhe costanti relative allo schema 
 * della struttura del database
 */
public final class DbContract {
	

    private DbContract() {} 

    /**
     * BaseColumns supplies the _ID row key; COLUMN_ID "Id" is a separate column holding the news
     * id, and it is not the row key.
     */
    public static class TableNewsStored implements BaseColumns {
    	
    	public static final String TABLE_NAME = "News_stored";
    	
    	public static final String COLUMN_ID = "Id";
    	public static final String COLUMN_TITLE = "Titolo";
    	public static final String COLUMN_CATEGORY = "Categoria";
    	public static final String COLUMN_PHOTO = "Photo";
    	public static final String COLUMN_DATE = "Data";
    	public static final String COLUMN_URL = "Url";
    	
    }
    
}
