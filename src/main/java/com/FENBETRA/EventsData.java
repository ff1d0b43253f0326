package com.FENBETRA;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class EventsData extends SQLiteOpenHelper {


	// Nombre del fichero de la base de datos
	private static final String DATABASE_NAME = "mitmiEventos.db";

	// Versión de la base de datos
	private static final int DATABASE_VERSION = 1;

	// Nombre de la tabla y los campos de la misma
	
	public static String nombreTabla_Eventos = "Tabla_Eventos";
	
	public static String nombreTabla_Chat = "Tabla_Chats";
	
	private String id;
	private String id_Evento;
	private String timeStamp;	

	/**
	 * constructor de SQLite, le pasa al padre el nombre y la versión de la base de datos
	 * y borra los registros antiguos
	 * @param context contexto de la aplicación
	 */
	public EventsData(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		id = "_ID";
		id_Evento = "ID_EVENTO";
		timeStamp = "TIMESTAMP";
		
		borrarTemporal();
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String consulta1 = "CREATE TABLE " + nombreTabla_Chat +
				" (" + id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				id_Evento + " TEXT NOT NULL" + 
				"," +timeStamp + " TEXT NOT NULL" 		+ ");";
		
		db.execSQL(consulta1);
		
		String consulta2 = "CREATE TABLE " + nombreTabla_Eventos +
				" (" + id + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				id_Evento + " TEXT NOT NULL" + 
				"," +timeStamp + " TEXT NOT NULL" 		+ ");";
		
		db.execSQL(consulta2);
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Chat);
		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Eventos);

		onCreate(db);
	}
	

	/**
	 * inserta datos en la tabla deseada, es necesario fijarse bien en el nombre de la tabla y los nombres de los campos
	 * @param id_evento id de evento a insertar
	 * @param nombre_tabla nombre de la tabla donde insertar
	 */
	public void insertarDatos(String id_evento, String nombre_tabla) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		
		cv.put(this.id_Evento, id_evento);
		cv.put(timeStamp, (System.currentTimeMillis() / 1000));
		
		db.insertOrThrow(nombre_tabla, null, cv);

	}

	/**
	 * devuelve el tamaño de la tabla deseada por el nombre
	 * @param nombre_tabla nombre de la tabla a consultar
	 * @return entero con el numero de filas en la tabla
	 */
	
	public int getTotalTabla(String nombre_tabla){
		SQLiteDatabase db = getReadableDatabase();

		Cursor c = db.query(true, nombre_tabla,
										null, null, null, null,
										null, null, null);
		
		
		int total = c.getCount();
		c.close();
		return total;
	}
	
	
	/**
	 * borra un registro de la tabla seleccionada buscando por id_Evento
	 * @param nombre_tabla nombre de tabla de donde hay que borrar
	 * @param idABorrar id de evento (juego) a borrar
	 */
	
	public void removeFromId(String nombre_tabla, String idABorrar) {

		SQLiteDatabase db = getWritableDatabase();

		String[] datosABorrar = new String[] {idABorrar};
		
		db.delete(nombre_tabla, this.id_Evento + "=?", datosABorrar);
	}
	

	 /**
	 * Comprueba si existe alguna fila con el id deseado
	 * @param id id a buscar
	 * @param nombre_tabla a buscar
	 * 
	 * @return true si hay alguna fila, false si no
	 */
	
	public boolean existid(String nombre_tabla, String id){
		SQLiteDatabase db = getReadableDatabase();
		String[] datosABuscar =  new String[]{id};
			
		Cursor c = db.query(nombre_tabla, null,
				this.id_Evento+"=?", datosABuscar, null, null, null);
		
		boolean devolver = c.getCount() > 0;
		c.close();

		return devolver;
		
	}
	
	
	
	/**
	 * borra todas las tablas, se reconstruyen con el onCreate
	 */
	public void borrarTablas() {

		SQLiteDatabase db = getWritableDatabase();

		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Chat);
		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Eventos);

		onCreate(db);
		
	}
	
	
	/**
	 * borra los registros con mas de quince días, se ejecuta al crear la instancia
	 */
	public void borrarTemporal(){
		
		borrarTemporalChat();
		borrarTemporalEventos();

	}

	private void borrarTemporalChat(){

		
		double now = System.currentTimeMillis();
		double tiempo = 86400 * 15;
		double fechaTope = (now / 1000) - tiempo;

		SQLiteDatabase db = getWritableDatabase();
		String[] cols = new String[] { id_Evento, timeStamp };

		List<String> aBorrar = new ArrayList<String>();

		Cursor c = db.query(nombreTabla_Chat, cols, null, null, null, null, null);
		c.moveToFirst();

		while (c.isAfterLast() == false) {
			String timeStampString = c.getString(c.getColumnIndex(timeStamp));
			double timeStampLong = Double.valueOf(timeStampString);

			if (timeStampLong < fechaTope) {
				aBorrar.add(c.getString(c.getColumnIndex(id_Evento)));
			}
			c.moveToNext();
		}

		c.close();

		for (String id : aBorrar) {
			String[] aBuscar = new String[] { id };
			db.delete(nombreTabla_Chat, this.id_Evento + "=?", aBuscar);
		}

	}

	private void borrarTemporalEventos(){
		
		
		
		double now = System.currentTimeMillis();
		double tiempo = 86400 * 15;
		double fechaTope = (now / 1000) - tiempo;

		SQLiteDatabase db = getWritableDatabase();
		String[] cols = new String[] { id_Evento, timeStamp };

		List<String> aBorrar = new ArrayList<String>();

		Cursor c = db.query(nombreTabla_Eventos, cols, null, null, null, null, null);
		c.moveToFirst();

		while (c.isAfterLast() == false) {
			String timeStampString = c.getString(c.getColumnIndex(timeStamp));
			double timeStampLong = Double.valueOf(timeStampString);

			if (timeStampLong < fechaTope) {
				aBorrar.add(c.getString(c.getColumnIndex(id_Evento)));
			}
			c.moveToNext();
		}

		c.close();

		for (String id : aBorrar) {
			String[] aBuscar = new String[] { id };
			db.delete(nombreTabla_Eventos, this.id_Evento + "=?", aBuscar);
		}

		
	}
	

}
