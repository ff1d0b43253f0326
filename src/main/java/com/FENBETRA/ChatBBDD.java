/*
 * Stores chat messages, and the users tied to each chat, in a local SQLite file through Android's
 * SQLiteOpenHelper, which runs onCreate the first time the file is opened. Column names live in
 * instance fields set by the constructor, so every query here is built from them, and both tables
 * share the ID_TABLA and ID_MITMI names. Messages and users are written only when no matching row
 * exists yet. They are read back as Mensaje and Person objects, marked unread or read through
 * IS_NEW, and users are pruned by age in borrarTemporal.
 */
package com.FENBETRA;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridenia.mitmi.auxClases.Person;

import java.util.ArrayList;
import java.util.List;

public class ChatBBDD extends SQLiteOpenHelper{

	// Nombre del fichero de la base de datos
	private static final String DATABASE_NAME = "mitmiMensajes.db";

	// Versión de la base de datos
	private static final int DATABASE_VERSION = 1;
	
	public static String nombreTabla_Mensaje = "Tabla_Mensajes";
	
	public static String nombreTabla_Usuarios = "Tabla_Usuarios";


	/**
	 * Column names for the message table, set in the constructor; ID_TABLA and ID_MITMI also name
	 * columns of the user table, so renaming either changes both schemas.
	 */
	private String idTabla;
	private String id_Mitmi;
	private String mensajeTexto;
	private String mensajeFoto;
	private String timestamp;
	private String id_sender;
	private String name_sender;
	private String picture_sender;
	private String is_new;
		
	/**
	 * Column names used only by the user table.
	 */
	private String id_userUsuarios;
	private String name_userUsuarios;
	private String picture_userUsuarios;
	private String timestamp_userUsuarios;


	
	/**
	 * constructor de SQLite, le pasa al padre el nombre y la versión de la base de datos
	 * @param context contexto de la aplicación
	 */
	
	public ChatBBDD(Context context) {
		// onCreate runs only later, from the first getReadableDatabase or getWritableDatabase
		// call, so by then the column-name fields below are set.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		idTabla = "ID_TABLA";
		id_Mitmi = "ID_MITMI";
		mensajeTexto = "TEXTO";
		mensajeFoto = "URIFOTO";
		timestamp = "TIMESTAMP";
		id_sender = "ID_SENDER";
		name_sender = "NAME_SENDER";
		picture_sender = "PICTURE_SENDER";
		is_new = "IS_NEW";
		
		id_userUsuarios = "ID_USER";
		name_userUsuarios = "NAME_USER";
		picture_userUsuarios = "PICTURE_USER";
		timestamp_userUsuarios = "TIMESTAMP_USER";

	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// IS_NEW is expected to hold 1 for an unread message and 0 once borrarEtiquetaNuevos
		// clears it; TEXTO and URIFOTO allow NULL, but insertarMensaje stores "" instead.
		String consulta = "CREATE TABLE " + nombreTabla_Mensaje +
				" (" + idTabla + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ id_Mitmi + " TEXT NOT NULL"
						+ "," +mensajeTexto + " TEXT"
						+ "," +mensajeFoto + " TEXT"
						+ "," +timestamp + " TEXT NOT NULL"
						+ "," +id_sender + " TEXT NOT NULL"
						+ "," +name_sender + " TEXT NOT NULL"
						+ "," +picture_sender + " TEXT NOT NULL"
						+ "," +is_new + " INTEGER" +");";
		
		db.execSQL(consulta);
		
		
		// Each user row carries the ID_MITMI of its chat; its timestamp sits in an INTEGER column
		// but is read back as a string and parsed with Double.valueOf.
		String consultaUsuarios = "CREATE TABLE " + nombreTabla_Usuarios +
				" (" + idTabla + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ id_Mitmi + " TEXT NOT NULL"
						+ "," +id_userUsuarios + " TEXT NOT NULL"
						+ "," +name_userUsuarios + " TEXT NOT NULL"
						+ "," +picture_userUsuarios + " TEXT NOT NULL"
						+ "," +timestamp_userUsuarios + " INTEGER"
						+ ",FOREIGN KEY("+ id_Mitmi +") REFERENCES "+ nombreTabla_Mensaje+"("+ id_Mitmi+"));";
		
		db.execSQL(consultaUsuarios);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping both tables loses every stored message and user before the version-1 schema is
		// rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Mensaje);
		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Usuarios);

		onCreate(db);
	}
	
	

	public void insertaUser(String id_userUsuarios, String name_userUsuarios, String picture_userUsuarios, String timestamp_userUsuarios, String id_Mitmi){
		SQLiteDatabase dbAux = getReadableDatabase();
		String[] datosABuscar =  new String[]{id_userUsuarios};

		// The user id is looked up across every chat; if a row already exists nothing is written,
		// so a changed name, picture or timestamp for a known user is not stored.
		Cursor c = dbAux.query(nombreTabla_Usuarios, null,
				this.id_userUsuarios+"=?", datosABuscar, null, null, null);

		if(c.getCount() == 0){

			SQLiteDatabase db = getWritableDatabase();
			ContentValues cv = new ContentValues();
			
			cv.put(this.id_Mitmi, id_Mitmi);
			cv.put(this.id_userUsuarios, id_userUsuarios);
			cv.put(this.name_userUsuarios, name_userUsuarios);
			cv.put(this.picture_userUsuarios, picture_userUsuarios);
			cv.put(this.timestamp_userUsuarios, timestamp_userUsuarios);
			
			db.insertOrThrow(nombreTabla_Usuarios, null, cv);
		}
	}

	
	public void insertarMensaje(String id_Mitmi, String texto, String id_sender, String foto, String timestamp, String name_sender, String picture_sender, int isnew) {

		// A missing text or photo becomes "", so the lookup below and the stored row use the same
		// value and a later copy of the message still matches.
		if (texto == null) texto = "";
		if (foto == null) foto = "";
		SQLiteDatabase dbAux = getReadableDatabase();
		String[] datosABuscar =  new String[]{id_Mitmi, id_sender, texto, foto};

		// A message is a duplicate when chat, sender, text and photo all match; timestamp is not
		// compared, so the same text sent again by the same sender in that chat is skipped.
		Cursor c = dbAux.query(nombreTabla_Mensaje, null,
				this.id_Mitmi+"=?"+"AND "+this.id_sender+"=?"+"AND "+mensajeTexto +"=?" +"AND "+mensajeFoto+"=?", datosABuscar, null, null, null);

		if(c.getCount() == 0){

			SQLiteDatabase db = getWritableDatabase();

			ContentValues cv = new ContentValues();
			
			cv.put(mensajeTexto, texto);
			cv.put(mensajeFoto, foto);	
			cv.put(this.id_Mitmi, id_Mitmi);
			cv.put(this.id_sender, id_sender);
			cv.put(this.timestamp, timestamp);
			cv.put(this.name_sender, name_sender);
			cv.put(this.picture_sender, picture_sender);
			cv.put(is_new, isnew);

			db.insertOrThrow(nombreTabla_Mensaje, null, cv);
			
		}
	}
	
	
	
	public List<Mensaje> getMensajes(String id_Mitmi){
		
		SQLiteDatabase db = getReadableDatabase();
		
		String[] datosABuscar =  new String[]{id_Mitmi};
			
		// Rows come back ordered by the TIMESTAMP column; the loop runs from moveToFirst until
		// isAfterLast, so a chat with no messages gives an empty list.
		Cursor c = db.query(nombreTabla_Mensaje, null,
				this.id_Mitmi+"=?", datosABuscar, null, null, timestamp);

		c.moveToFirst();
		
		List<Mensaje> devolver = new ArrayList<Mensaje>();
		
		while (c.isAfterLast() == false) {
		    int aux2;
		    
		    aux2 = c.getColumnIndex(this.id_Mitmi);
		    String idMitmi = c.getString(aux2);

		    
		    aux2 = c.getColumnIndex(id_sender);
		    String idAutor = c.getString(aux2);

		    aux2 = c.getColumnIndex(mensajeTexto);
		    String texto = c.getString(aux2);

		    aux2 = c.getColumnIndex(mensajeFoto);
		    String foto = c.getString(aux2);

		    aux2 = c.getColumnIndex(timestamp);
		    String fecha = c.getString(aux2);

		    aux2 = c.getColumnIndex(name_sender);
		    String name_sender = c.getString(aux2);

		    aux2 = c.getColumnIndex(picture_sender);
		    String picture_sender  = c.getString(aux2);


		    // IS_NEW is not read, so the returned Mensaje carries no unread flag.
		    Mensaje aux = new Mensaje(idMitmi, idAutor, texto, foto, fecha, name_sender, picture_sender);

		    devolver.add(aux);
		    c.moveToNext();

		}
				
		return devolver;
	}
	
	public Person getUsuario(String id_Mitmi){
		SQLiteDatabase db = getReadableDatabase();
		
		String[] datosABuscar =  new String[]{id_Mitmi};
			
		Cursor c = db.query(nombreTabla_Usuarios, null,
				this.id_Mitmi+"=?", datosABuscar, null, null, null);

		
		// With no user row for the chat an empty Person is returned rather than null; with several
		// rows, only the first is used.
		if (!c.moveToFirst()) return new Person();
		
		Person p = new Person();

	    p.setUserID(c.getString( c.getColumnIndex(id_userUsuarios) ));
	    p.setName(c.getString( c.getColumnIndex(name_userUsuarios) ));
	    p.setPicture(c.getString( c.getColumnIndex(picture_userUsuarios) ));
	    // Double.valueOf turns the stored text into a number, e.g. "1500" gives 1500.0, and throws
	    // on NULL or non-numeric text.
	    p.setTimestamp(Double.valueOf( c.getString( c.getColumnIndex(timestamp_userUsuarios) )));

				
		return p;
	}
	
	public List<Person> getAllUsuarios() {
		SQLiteDatabase db = getReadableDatabase();

		// Reads every user of every chat, with no filter or ordering.
		Cursor c = db.query(nombreTabla_Usuarios, null, null, null, null, null, null);

		c.moveToFirst();
		
		List<Person> devolver = new ArrayList<Person>();
		
		
		while (c.isAfterLast() == false) {
			    
			Person p = new Person();

			p.setUserID(c.getString( c.getColumnIndex(id_userUsuarios) ));
			p.setName(c.getString( c.getColumnIndex(name_userUsuarios) ));
			p.setPicture(c.getString( c.getColumnIndex(picture_userUsuarios) ));
			p.setTimestamp(Double.valueOf( c.getString( c.getColumnIndex(timestamp_userUsuarios) )));
			
		    devolver.add(p);
		    c.moveToNext();
			
		}
		return devolver;
	}
	
	/**
	 * Gives the chat id from the first user row with this user id; insertaUser writes at most one
	 * such row, and the code expects the row to exist.
	 */
	public String getMitmiIdUser(String iduser){
		
		SQLiteDatabase db = getReadableDatabase();
		
		String[] datosABuscar =  new String[]{iduser};
		String[] cols = new String[]{id_Mitmi};
		
		Cursor c = db.query(nombreTabla_Usuarios, cols,
				id_userUsuarios+"=?", datosABuscar, null, null, null);

		c.moveToFirst();
		
		String devolver = c.getString( c.getColumnIndex(id_Mitmi) );

		return devolver;
		
	}
	
	/**
	 * Counts message rows across all chats.
	 */
	public int countMensajes(){
		SQLiteDatabase db = getReadableDatabase();
	
		Cursor c = db.query(nombreTabla_Mensaje, null,
				null, null, null, null, null);
		
		return c.getCount();
	}


	public void borrarEtiquetaNuevos(String id_Mitmi) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues cv = new ContentValues();
		
		// Only this chat's rows still flagged 1 change to 0, after which hayNuevos returns false
		// for the chat.
		cv.put(is_new, 0);

		String[] aux = new String[]{"1",id_Mitmi};

		db.update(nombreTabla_Mensaje, cv, this.is_new + "=?" + " AND " + this.id_Mitmi + "=?", aux);
		
	}
	
	
	public boolean hayNuevos(String id_Mitmi) {

		SQLiteDatabase db = getReadableDatabase();

		String[] aux = new String[]{"1",id_Mitmi};

		// True when at least one message of the chat still has IS_NEW equal to 1.
		Cursor c = db.query(nombreTabla_Mensaje, null, this.is_new + "=?" + " AND " + this.id_Mitmi + "=?", aux, null, null, null);
		
		if (c.getCount() == 0) {
			
			return false;

		} else {

			return true;

		}
		
	}


	
	
	/**
	 * Same drop-and-rebuild as onUpgrade, but callable at any time; every message and user is
	 * lost.
	 */
	public void borrarTablas(){
		SQLiteDatabase db = getWritableDatabase();

		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Mensaje);
		db.execSQL("DROP TABLE IF EXISTS " + nombreTabla_Usuarios);
		
		onCreate(db);
	}
	
	public void borrarTemporal() {

		double now = System.currentTimeMillis();

		double tiempo = 86400 * 90;

		// now is in milliseconds and is divided by 1000, so the cutoff is in seconds and lies
		// 86400 * 90 = 7,776,000 s (90 days) back. With now = 1,000,000,000,000 ms the cutoff is
		// 1,000,000,000 - 7,776,000 = 992,224,000, and a user stamped 992,000,000 is removed.
		double fechaTope = (now / 1000) - tiempo;

		SQLiteDatabase db = getWritableDatabase();
		String[] cols = new String[] { id_Mitmi, timestamp_userUsuarios };

		List<String> aBorrar = new ArrayList<String>();

		// Chat ids are collected during the scan and deleted only after it.
		Cursor c = db.query(nombreTabla_Usuarios, cols, null, null, null, null, null);
		c.moveToFirst();

		while (c.isAfterLast() == false) {
			String timeStampString = c.getString(c.getColumnIndex(timestamp_userUsuarios));
			double timeStampLong = Double.valueOf(timeStampString);

			if (timeStampLong < fechaTope) {

				aBorrar.add(c.getString(c.getColumnIndex(id_Mitmi)));
			}

			c.moveToNext();
		}

		for (String id : aBorrar) {
			String[] aBuscar = new String[] { id };
			// Deletion is by chat id, so every user row of an expired chat goes, newer ones
			// included; message rows are left in place.
			db.delete(nombreTabla_Usuarios, this.id_Mitmi + "=?", aBuscar);
		}

	}

	
}
