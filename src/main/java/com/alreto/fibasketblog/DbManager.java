package com.alreto.fibasketblog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Gestore delle operazioni sul database
 */
public class DbManager {

	/**
	 * This is the shared singleton helper, so every DbManager works on the same database.
	 */
	private DbHelper dbhelper;
	
	public DbManager(Context ctx) {
		dbhelper = DbHelper.getInstance(ctx);
	}
	
	
	/**
	 * Inserisce i dati di una news all'interno del database
	 *
	 * @param idKey					id della news	
	 * @param titleKey				titolo della news
	 * @param categoryKey			categoria della news
	 * @param photoKey				path dell'immagine della news
	 * @param dateKey				data di inserimento della news
	 * @param urlKey				url della news
	 */
	public void insertNewRow( 	Integer idKey, 	
								String titleKey, 
								String categoryKey, 
								String photoKey, 						
								Long dateKey,
                                String urlKey) {
	

		// Fa un get del database scrivibile
		SQLiteDatabase mDb = dbhelper.getWritableDatabase();
		
		// Crea il mapping dei valori contenente le coppie "nome colonna" e "valore da settare"
		ContentValues values = new ContentValues();

		values.put(DbContract.TableNewsStored.COLUMN_ID, idKey);
		values.put(DbContract.TableNewsStored.COLUMN_TITLE, titleKey);
		values.put(DbContract.TableNewsStored.COLUMN_CATEGORY, categoryKey);
		values.put(DbContract.TableNewsStored.COLUMN_PHOTO, photoKey);
		values.put(DbContract.TableNewsStored.COLUMN_DATE, dateKey);
        values.put(DbContract.TableNewsStored.COLUMN_URL, urlKey);
		
		// Esegue l'inserimento della nuova riga
		try {
			// "Id" has no UNIQUE constraint, so inserting an id that is already stored adds a
			// second row. isIdPresentInDb can check for it beforehand.
			mDb.insert(DbContract.TableNewsStored.TABLE_NAME, null, values);
		} catch (SQLiteException dbe) {
			// The new exception copies the original's text into its message but does not keep it
			// as the cause.
			throw new SQLiteException(
					"Impossibile effettuare la query di inserimento" + dbe.toString());				
		}
			
	}
	
	/**
	 * Elimina la riga del database riferita alla news con id specificato
	 *
	 * @param idKey			id della news
	 * @return				true se è stata eliminata almeno una riga, altrimenti false
	 */
	public boolean deleteARowByNewsId(Integer idKey) {
		
		// Se c'è una vecchia immagine precedentemente scaricata dalla news nel database si cerca
		// nella tabella la riga relativa all'ID richiesto dalla new e, dopo aver recuperato il path, 
		// si procede all'eliminazione della vecchia immagine
		Cursor mRead = getNewsByCategoryFromDb(null,null);
		// This is a full scan: every row whose Id equals idKey has its photo file removed, not
		// just the first match. With an empty table the loop never runs. With a null idKey, the
		// unboxing in the comparison throws.
		for( int i=0; i<mRead.getCount(); i++){
			mRead.moveToNext();
			if (mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID)) == idKey) {
				File myPhoto = new File(mRead.getString(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_PHOTO)));
				myPhoto.delete();
			}
		}
		mRead.close();
		int removedRow = 0;

		// Get del database scrivibile
		SQLiteDatabase mDb = dbhelper.getWritableDatabase();
		
		try {
			// This removes every row with that Id, and the return value only says whether any row
			// matched.
			removedRow = mDb.delete(DbContract.TableNewsStored.TABLE_NAME,
					DbContract.TableNewsStored.COLUMN_ID + "=?", new String[]{Integer.toString(idKey)});
		} catch (SQLiteException dbe) {
			throw new SQLiteException(
					"Problema durante l'eliminazione della riga dalla tabella" + dbe.toString());				
		}	

		return removedRow > 0;
	}
	
	/**
	 * Elimina dal database le ultime 10 news di una specifica categoria
	 *
	 * @param categoryKey - Stringa tipo di news ("Articoli", "Passatempi", "Video")
	 * @return				sempre true
	 */
	public boolean deleteLastTenNews(String categoryKey){
		
		// Rows are ordered by Data descending, so the limit of 10 picks the ten newest rows of the
		// category, or fewer if the category holds fewer.
		Cursor mRead = getNewsByCategoryFromDb(categoryKey, "10");
		
		System.out.println("Eliminazione delle ultime 10 news dalla categoria "+categoryKey);
		for(int i=0;i<mRead.getCount();i++){
			mRead.moveToNext();
			// Each call rescans the whole table and also removes rows with the same Id in other
			// categories.
			deleteARowByNewsId(mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID)));
			System.out.println("eliminata la news"+mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID)));
		}
		mRead.close();

		// The method returns true regardless of how many rows were deleted.
		return true;
	}
	
	/**
	 * Elimina tutte le righe del database 
	 *
	 * @return				true se è stata eliminata almeno una riga, altrimenti false
	 */
	public boolean deleteAllRows(){

		// Get del database scrivibile
		SQLiteDatabase mDb = dbhelper.getWritableDatabase();

		int removedRow = 0;

		try {
			// A null where clause deletes every row, while the table itself stays. Unlike
			// deleteARowByNewsId, this leaves the stored photo files on disk.
			removedRow = mDb.delete(DbContract.TableNewsStored.TABLE_NAME,null, null);
		} catch (SQLiteException dbe) {
			throw new SQLiteException(
					"Problema durante l'eliminazione dell'intera tabella" + dbe.toString());				
		}	

		return removedRow > 0;
	}
	
	
	/**
	 * Elimina completamente il database
	 *
	 * @param ctx			context dell'attività
	 */
	public boolean deleteDB(Context ctx){
		// Elimina completamente il database dal sistema
		boolean res = false;
		
		try {
			// This removes the whole database file named DB_NAME and returns false when there was
			// nothing to delete.
			res=ctx.deleteDatabase(DbHelper.DB_NAME);
			if(res)
				System.out.println("Database cancellato correttamente");
		} catch (SQLiteException dbe) {
			throw new SQLiteException(
					"Problema durante l'eliminazione del database" + dbe.toString());				
		}	

	return res;
	}

	/**
	 * Elimina le news più vecchie quando nel database se ne trovano più del massimo consentito
	 */
	public boolean deleteOldNews(){
		
		// Rows come newest first, so higher cursor positions hold older news.
		Cursor mRead = getNewsByCategoryFromDb(null, null);
		
		// Numero massimo di news conservate nel database
		int maxNewsStored = 3 * 250;
		
		// Conta il numero di record di articoli presenti
		int i=	getNumberOfRecordsInDb(null);
						
		// The cap is 3 * 250 = 750 rows across all categories. For example, with 800 rows the loop
		// deletes cursor positions 750 to 799, which is 50 rows. The count i comes from a separate
		// query, while the loop bound uses mRead.
		if(i>maxNewsStored){
			for(int j=maxNewsStored ; j < mRead.getCount() ; j++){
				mRead.moveToPosition(j);
				deleteARowByNewsId(mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID)));
				System.out.println("La vecchia news "+mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID))+" è stata cancellata");
			}
		}
		mRead.close();
		
		// The method returns true whether or not anything was deleted.
		return true;
	}
	
	
	/**
	 * Ritorna il cursore sulle news in base alla categoria specificata (chiave di ricerca) e ad un numero opzionale
	 *
	 * @param categoryKey 	categoria da cercare (can be null). se null, ritorna tutte le news
	 * @return				le ultime N news presenti nel database della categoria specificata
	 */
	public Cursor getNewsByCategoryFromDb(String categoryKey, String limitKey){
		
		// A null selection with null arguments makes the query return every row.
		String theSelection = null;
		String[] theSelectionArguments = null;

		// Se la chiave è "null" allora avviene chiedere tutte le news con query vuota
		if (categoryKey != null) {
			// The match on Categoria is exact and case-sensitive. The category is bound as an
			// argument rather than written into the SQL text.
			theSelectionArguments = new String[] {categoryKey};
			theSelection = DbContract.TableNewsStored.COLUMN_CATEGORY + "=?";
		}
		
		Cursor mRead;
		
		try {
			// Ottiene un database "readable"
			SQLiteDatabase mDb = dbhelper.getReadableDatabase();

			// limitKey becomes the LIMIT clause, and null means no limit. Rows with equal Data
			// come back in no fixed order.
			mRead = mDb.query(
					DbContract.TableNewsStored.TABLE_NAME, 		// Nome della tabella
					null,   		// Nome delle colonne da ricevere (null = tutte)
					theSelection,			// Colonne per la clausola "where"
					theSelectionArguments, 					// Valori per la clausola "where"
					null, 					// Raggruppa le righe
					null, 					// Filtro sui gruppi
					DbContract.TableNewsStored.COLUMN_DATE +" DESC", // Ordina in modo decrescente
					limitKey
					);
		} catch (SQLiteException dbe) {
			throw new SQLiteException(
					"Problema durante l'esecuzione della query filtrata" + dbe.toString());				
		}	
		
		return mRead;
	}


	/**
	 * Ritorna un cursore con l'url di ricerca salvato nel database relativo all'id della news richiesto
	 *
	 * @param idKey 	id della news da cercare (non può essere null)
	 * @return		cursore con l'url di ricerca della news
	 */
	public Cursor getNewsUrl(Integer idKey){

		String theSelection = null;
		String[] theSelectionArguments = null;

		theSelection = DbContract.TableNewsStored.COLUMN_ID + "=?";
		// idKey.toString() throws NullPointerException when idKey is null.
		theSelectionArguments = new String[] {idKey.toString()};

		Cursor mRead;

		try {
			// Ottiene un database "readable"
			SQLiteDatabase mDb = dbhelper.getReadableDatabase();

			// The limit is "1" with no ordering, so if several rows share this Id, which one comes
			// back is not fixed.
			mRead = mDb.query(
					DbContract.TableNewsStored.TABLE_NAME,
					null,
					theSelection,
					theSelectionArguments,
					null,
					null,
					null,
					"1"
			);
		} catch (SQLiteException dbe) {
			throw new SQLiteException(
					"Problema durante l'esecuzione della query di recupero url" + dbe.toString());
		}

		return mRead;
	}

	
	
	/**************************************************************************/
	/** Metodi di utilità dei record del database ******************************/
	/**************************************************************************/
	/**
	 * Conta in modo "case-sensitive" il numero di record di un particolare tipo di articolo presenti nel database
	 *
	 * @param categoryKey - Stringa tipo di news ("Articoli", "Passatempi", "Video")
	 * @return int 	- numero di record di news del tipo specificato
	 */
	public int getNumberOfRecordsInDb(String categoryKey) {
		// A null category counts rows across all categories.
		Cursor mRead = getNewsByCategoryFromDb(categoryKey, null);
		int count = mRead.getCount();
		mRead.close();
		return count;
	}

	/**
	 * Ritorna l'ID della news più recente all'interno del database di una specifica categoria
	 * 
	 * @param categoryKey - Stringa tipo di news ("Articoli", "Passatempi", "Video")
	 * @return int 	- id della news più recente della specifica categoria
	 */
	public int getMaxIdByCategoryFromDb(String categoryKey) {
		
		Cursor mRead = getNewsByCategoryFromDb(categoryKey,null);
		
		// "Most recent" here means the highest Data, not the highest Id. On an empty result
		// moveToFirst returns false, and the read below then throws.
		mRead.moveToFirst();
		int maxId = mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID));
		mRead.close();
		return maxId;
	}

	/**
	 * Ritorna la data della news più recente all'interno del database di una di una specifica categoria
	 * 
	 * @param categoryKey - Stringa tipo di news ("Articoli", "Passatempi", "Video")
	 * @return int 	- data della news più recetne della specifica categoria
	 */
	public int getMaxDateFromDb(String categoryKey) {
		
		Cursor mRead = getNewsByCategoryFromDb(categoryKey,null);
		
		// The same precondition applies: the category must hold at least one row, or the read
		// throws.
		mRead.moveToFirst();
		int maxDate = mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_DATE));
		mRead.close();
		return maxDate;
	}

	
	/**
	 * Controlla se un articolo è già presente nel database (cercando per id)
	 *
	 * @param idKey	idKey dell'articolo da ricercare
	 * @return	true se l'id è già presente, altrimenti falso
	 */
	public boolean isIdPresentInDb(Integer idKey) {
		Cursor mRead = getNewsByCategoryFromDb(null, null);
		
		// This is a linear scan over every row, returning on the first match. A null idKey throws
		// on unboxing unless the table is empty.
		for( int i=0; i<mRead.getCount(); i++){
			mRead.moveToNext();
			if(mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID)) == idKey){
				mRead.close();
				return true; //hanno lo stesso id, quindi in definitiva sono uguali
			}
		}
		mRead.close();
		return false;
	}
	
	/**
	 * Effettua un update della news nel database modificando il titolo relativo all'id
	 *
	 * @param titleKey				titolo della news
	 * @param idKey					id della news
	 * @return					true se è andato tutto a buon fine, false altrimenti
	 */
	public boolean modifyTitleOfNewsInDb(
			String titleKey, 
			Integer idKey) {
					
		// Crea un nuovo mapping dei valori in cui ci sono coppie 
		// "nome-colonna" e "valore" da sostituire a quello precedente
		ContentValues values = new ContentValues();
		values.put(DbContract.TableNewsStored.COLUMN_TITLE, titleKey);
		
		// Se l'update è andato a buon fine torna un boolean true
		if (updateDb(values,idKey))
			return true;
		
		return false; //in ogni altro caso, ritorna avvenuto con fallimento
	}
	
	/**
	 * Effettua un update della news nel database modificando il path dell'immagine relativo all'id
	 *
	 * @param photoKey				path della nuova immagine della news
	 * @param idKey					id della news
	 * @return					true se è andato tutto a buon fine, false altrimenti
	 */
	public boolean modifyPhotoOfNewsInDb(
			String photoKey, 
			Integer idKey) {
		
		// Crea un nuovo mapping dei valori in cui ci sono coppie 
		// "nome-colonna" e "valore" da sostituire a quello precedente
		ContentValues values = new ContentValues();
		values.put(DbContract.TableNewsStored.COLUMN_PHOTO, photoKey);
		
		// Se c'è una vecchia immagine precedentemente scaricata dalla news, si cerca
		// nella tabella la riga relativa all'ID richiesto dalla new e, dopo aver recuperato il path, 
		// si procede all'eliminazione della vecchia immagine
		Cursor mRead = getNewsByCategoryFromDb(null, null);
		// The old file is deleted before the update runs, so it is gone even when updateDb matches
		// no row. Every row with this Id loses its file.
		for( int i=0; i<mRead.getCount(); i++){
			mRead.moveToNext();
			if (mRead.getInt(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_ID)) == idKey) {
				File myPhoto = 
						new File(mRead.getString(mRead.getColumnIndex(DbContract.TableNewsStored.COLUMN_PHOTO)));
				myPhoto.delete();
			}
		}
		mRead.close();
		
		// Se l'update è andato a buon fine torna un boolean true
		if (updateDb(values,idKey))
			return true;
		
		return false; //in ogni altro caso, ritorna avvenuto con fallimento
		
	}

	
	/**
	 * Effettua un update della news nel database modificando la categoria relativa all'id
	 *
	 * @param categoryKey			la nuova categoria della news
	 * @param idKey					id della news
	 * @return					true se è andato tutto a buon fine, false altrimenti
	 */
	public boolean modifyCategoryOfNewsInDb(
			String categoryKey, 
			Integer idKey) {
		
		// Crea un nuovo mapping dei valori in cui ci sono coppie 
		// "nome-colonna" e "valore" da sostituire a quello precedente
		ContentValues values = new ContentValues();
		values.put(DbContract.TableNewsStored.COLUMN_CATEGORY, categoryKey);
		
		// Se l'update è andato a buon fine torna un boolean true
		if (updateDb(values,idKey))
			return true;
		
		return false; //in ogni altro caso, ritorna avvenuto con fallimento	
	}

	
	/**
	 * Effettua un update della news nel database modificando la data relativa all'id
	 *
	 * @param dateKey				data della news
	 * @param idKey					id della news
	 * @return					true se è andato tutto a buon fine, false altrimenti
	 */
	public boolean modifyDateOfNewsInDb(
			Long dateKey, 
			Integer idKey) {
		
		// Crea un nuovo mapping dei valori in cui ci sono coppie 
		// "nome-colonna" e "valore" da sostituire a quello precedente
		ContentValues values = new ContentValues();
		values.put(DbContract.TableNewsStored.COLUMN_DATE, dateKey);
		
		// Se l'update è andato a buon fine torna un boolean true
		if (updateDb(values,idKey))
			return true;
		
		return false; //in ogni altro caso, ritorna avvenuto con fallimento

	}


    /**
     * Effettua un update della news nel database modificando l'URL relativo all'id
     *
     * @param urlKey					url di ricerca della news
     * @param idKey					id della news
     * @return					true se è andato tutto a buon fine, false altrimenti
     */
    public boolean modifyDateOfNewsInDb(
            String urlKey,
            Integer idKey) {

        // Crea un nuovo mapping dei valori in cui ci sono coppie
        // "nome-colonna" e "valore" da sostituire a quello precedente
        ContentValues values = new ContentValues();
        // This overload differs from the Long version only in the parameter type, and it writes
        // the Url column.
        values.put(DbContract.TableNewsStored.COLUMN_URL, urlKey);

        // Se l'update è andato a buon fine torna un boolean true
        if (updateDb(values,idKey))
            return true;

        return false; //in ogni altro caso, ritorna avvenuto con fallimento

    }

	
	
	
	// Metodo privato utilizzato da più di altri quattro metodi
	private boolean updateDb(ContentValues values , Integer idKey){
		
		// Definisce l'array di stringhe da utilizzare per la subordinata del "where",
		// cioè come vengono cercati gli articoli per modificarne uno solo
		String[] args = {Integer.toString(idKey)} ;

		int i =0;
		
		try {
			// Ottiene il database "readable"
			SQLiteDatabase mDb = dbhelper.getReadableDatabase();

			// This updates every row with the given Id and reports true when at least one row
			// changed. A null idKey throws earlier, in Integer.toString.
			i = mDb.update(
					DbContract.TableNewsStored.TABLE_NAME, 	// Nome della tabella
					values, 		// Mapping tra "colonna" e valore da mettere 
					DbContract.TableNewsStored.COLUMN_ID+"=?",  // Sub-oridnate "where"
					args);  // Parametri utilizzati nella sub-ordinata "where"
					
		} catch (SQLiteException dbe){
			throw new SQLiteException("Problema durante l'aggiornamento della news nella tabella" + dbe.toString());
		}
		
		// Se l'update è andato a buon fine torna un boolean true
		return i>0 ;

	}
}
